/*
 * Runs one round of hierarchy synchronisation by starting SyncThread workers on new threads. A
 * round is skipped unless the application context is ready and the node is not a slave, has a
 * parent or child node, and has no SyncThread run in progress.
 */
package com.dallavan.mpi.solr.schedule;

import com.dallavan.mpi.core.HierarchyHolder;

import ctd.util.AppContextHolder;

import org.hibernate.SessionFactory;

public class AutoSyncSchedule {

    private SessionFactory sessionFactory;

    public AutoSyncSchedule() {
    }

    public void execute() {
        if (!AppContextHolder.isReady()) {
            return;
        }
        HierarchyHolder hh = HierarchyHolder.instance();
        if (hh.isSlave()) {
            return;
        }
        if (!hh.hasParentNode() && !hh.hasChildNode()) {
            return;
        }
        if (SyncThread.isRun()) {
            return;
        }
        // A parent adds one thread with 1, a child adds six threads with 7 through 12, and one
        // thread with 99 always follows, so a round starts two to eight threads.
        if (hh.hasParentNode()) {
            new Thread(new SyncThread(sessionFactory, 1)).start();
        }
        if (hh.hasChildNode()) {
            for (int i = 7; i <= 12; i++) {
                new Thread(new SyncThread(sessionFactory, i)).start();
            }
        }
        new Thread(new SyncThread(sessionFactory, 99)).start();
    }


    public SessionFactory getSessionFactory() {
        return sessionFactory;
    }

    public void setSessionFactory(SessionFactory sessionFactory) {
        this.sessionFactory = sessionFactory;
    }
}
