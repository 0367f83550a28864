/*
 * Wraps the session's DealershipDao with save-or-update and delete-all.
 */
package com.dormetia.db;

import com.dormetia.App;

public class DealershipDaoImpl {

    private DealershipDao dao;

    public DealershipDaoImpl() {

        DaoSession daoSession = App.getInstance().getDaoSession();

        dao = daoSession.getDealershipDao();
    }

    public long save(Dealership dealership) {

        // A positive id is updated and returned. A null or non-positive id is inserted, and the
        // new row id is returned.
        if (dealership.getId() != null && dealership.getId() > 0) {

            dao.update(dealership);

            return dealership.getId();
        }

        return dao.insert(dealership);
    }

    public void clear() {

        dao.deleteAll();
    }
}
