package com.dormetia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;

import com.dormetia.activities.apps.SelectAppActivity;

import org.junit.Test;

public class SignInJobTest extends JobTestBase {

    @Test
    public void signInReachesTheHomeMenuWithTheSessionFilled() throws Exception {
        Intent home = signIn();
        assertEquals(SelectAppActivity.class.getName(), home.getComponent().getClassName());
        assertNotNull(app.getSession().getUser());
    }
}
