/*
 * Wraps the session's TutorialMetricDao so callers can list, save and delete metrics.
 */
package com.dormetia.db;

import com.dormetia.App;

import java.util.List;

public class TutorialMetricDaoImpl {

    private TutorialMetricDao dao;

    public TutorialMetricDaoImpl() {

        DaoSession daoSession = App.getInstance().getDaoSession();

        dao = daoSession.getTutorialMetricDao();
    }

    /**
     * Every stored metric, uploaded or not yet.
     */
    public List<TutorialMetric> fetchAll() {

        return dao.loadAll();
    }

    public long save(TutorialMetric metric) {

        // An id above zero means the row exists, so it is updated and keeps its id; a null or
        // non-positive id inserts a new row and returns the id the database assigned.
        if (metric.getId() != null && metric.getId() > 0) {

            dao.update(metric);

            return metric.getId();
        }

        return dao.insert(metric);
    }

    public void delete(TutorialMetric metric) {

        dao.delete(metric);
    }
}
