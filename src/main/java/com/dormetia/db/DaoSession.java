/*
 * Holds one DAO per entity table for one session. Each DAO is built from its own copy of the
 * master's config, so the identity scope (entity cache) chosen for this session is not shared with
 * other sessions. Each entity class is registered against its DAO for the inherited generic
 * session operations. clear empties all four caches without touching the database.
 */
package com.dormetia.db;

import java.util.Map;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.AbstractDaoSession;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.identityscope.IdentityScopeType;
import org.greenrobot.greendao.internal.DaoConfig;

public class DaoSession extends AbstractDaoSession {

    private final DealershipDao dealershipDao;
    private final TutorialMetricDao tutorialMetricDao;
    private final EmailAccountDao emailAccountDao;
    private final TextMessageDao textMessageDao;

    private final DaoConfig dealershipDaoConfig;
    private final DaoConfig tutorialMetricDaoConfig;
    private final DaoConfig emailAccountDaoConfig;
    private final DaoConfig textMessageDaoConfig;

    public DaoSession(Database db, IdentityScopeType type, Map<Class<? extends AbstractDao<?, ?>>, DaoConfig> daoConfigMap) {
        super(db);

        // The config is cloned so that initIdentityScope sets up a cache for this session only.
        // Every DAO class must be present in daoConfigMap, or get returns nothing to clone.
        dealershipDaoConfig = daoConfigMap.get(DealershipDao.class).clone();
        dealershipDaoConfig.initIdentityScope(type);

        tutorialMetricDaoConfig = daoConfigMap.get(TutorialMetricDao.class).clone();
        tutorialMetricDaoConfig.initIdentityScope(type);

        emailAccountDaoConfig = daoConfigMap.get(EmailAccountDao.class).clone();
        emailAccountDaoConfig.initIdentityScope(type);

        textMessageDaoConfig = daoConfigMap.get(TextMessageDao.class).clone();
        textMessageDaoConfig.initIdentityScope(type);

        dealershipDao = new DealershipDao(dealershipDaoConfig, this);
        tutorialMetricDao = new TutorialMetricDao(tutorialMetricDaoConfig, this);
        emailAccountDao = new EmailAccountDao(emailAccountDaoConfig, this);
        textMessageDao = new TextMessageDao(textMessageDaoConfig, this);

        // Maps each entity class to its DAO so that inherited session methods can find it by type.
        registerDao(Dealership.class, dealershipDao);
        registerDao(TutorialMetric.class, tutorialMetricDao);
        registerDao(EmailAccount.class, emailAccountDao);
        registerDao(TextMessage.class, textMessageDao);
    }
    
    /**
     * Only the in-memory caches are emptied; stored rows are left in place.
     */
    public void clear() {
        dealershipDaoConfig.clearIdentityScope();
        tutorialMetricDaoConfig.clearIdentityScope();
        emailAccountDaoConfig.clearIdentityScope();
        textMessageDaoConfig.clearIdentityScope();
    }

    public DealershipDao getDealershipDao() {
        return dealershipDao;
    }

    public TutorialMetricDao getTutorialMetricDao() {
        return tutorialMetricDao;
    }

    public EmailAccountDao getEmailAccountDao() {
        return emailAccountDao;
    }

    public TextMessageDao getTextMessageDao() {
        return textMessageDao;
    }

}
