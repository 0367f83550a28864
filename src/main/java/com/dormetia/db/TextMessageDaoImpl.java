package com.dormetia.db;

import com.dormetia.App;
import com.dormetia.support.TextMessageThread;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class TextMessageDaoImpl {

    private TextMessageDao dao;

    public TextMessageDaoImpl() {

        DaoSession daoSession = App.getInstance().getDaoSession();

        dao = daoSession.getTextMessageDao();
    }

    /**
     * The newest message id stored, sent as ?version= so the server only returns messages with a
     * higher id. "0" when nothing is stored yet.
     */
    public String version() {

        TextMessage newest = dao.queryBuilder()
                .orderDesc(TextMessageDao.Properties.Id)
                .limit(1)
                .unique();

        return newest == null || newest.getId() == null ? "0" : String.valueOf(newest.getId());
    }

    /**
     * Stores a message from the server under its id, replacing a stored one with the same id.
     */
    public void save(TextMessage message) {

        dao.insertOrReplace(message);
    }

    public void markAsRead(TextMessage message) {

        // 1 marks a message read; unreadCount counts the rows with 0.
        message.setRead(1);
        dao.update(message);
    }

    /**
     * Every message exchanged with the number, sent or received, oldest first.
     */
    public List<TextMessage> threadForNumber(String number) {

        return dao.queryBuilder()
                .whereOr(TextMessageDao.Properties.From.eq(number), TextMessageDao.Properties.To.eq(number))
                .orderAsc(TextMessageDao.Properties.Id)
                .list();
    }

    /**
     * One thread per customer number, the one with the newest message first. A thread shows its
     * newest message and is read only when all of its messages are.
     */
    public List<TextMessageThread> getThreads() {

        List<TextMessage> messages = dao.queryBuilder()
                .orderDesc(TextMessageDao.Properties.Id)
                .list();

        // LinkedHashMap keeps the order in which numbers are first seen. The query runs newest
        // first, so the threads come out ordered by their newest message.
        Map<String, TextMessage> newest = new LinkedHashMap<>();
        Map<String, Boolean> read = new LinkedHashMap<>();

        for (TextMessage message : messages) {
            String number = remoteNumber(message);
            // The first message seen for a number is its newest, because of the descending id
            // order. The thread starts as read until an unread message turns up.
            if (!newest.containsKey(number)) {
                newest.put(number, message);
                read.put(number, true);
            }
            // Any one message with read 0 marks the whole thread unread. For example, three
            // messages with one of them unread give an unread thread.
            if (message.getRead() == 0) {
                read.put(number, false);
            }
        }

        List<TextMessageThread> threads = new ArrayList<>();
        for (Map.Entry<String, TextMessage> entry : newest.entrySet()) {
            TextMessage message = entry.getValue();
            threads.add(new TextMessageThread(entry.getKey(), message.getMessage(),
                    message.getDateWhen(), read.get(entry.getKey())));
        }
        return threads;
    }

    public void delete(List<Long> ids) {

        // All ids are deleted in one transaction. An id with no row is passed over.
        dao.deleteByKeyInTx(ids);
    }

    public int unreadCount() {

        return (int) dao.queryBuilder()
                .where(TextMessageDao.Properties.Read.eq(0))
                .count();
    }

    /**
     * Deletes every stored message.
     */
    public void clear() {

        dao.deleteAll();
    }

    /**
     * The customer's side of the message: the recipient of a message the dealer sent ("MT"), the
     * sender of any other.
     */
    private String remoteNumber(TextMessage message) {

        // The comparison ignores case, so "mt" counts as a dealer message too.
        return "MT".equalsIgnoreCase(message.getType()) ? message.getTo() : message.getFrom();
    }
}
