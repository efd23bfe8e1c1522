/*
 * Keeps a process-wide in-memory list of whitelisted package names and notifies registered
 * listeners when it changes. getInstance creates one instance lazily and does not use its context
 * argument. addItem, removeItem and dropItem each notify only when membership actually changes.
 * clear notifies nobody, and nothing is persisted.
 */
package com.teltator.cleaner.models.whitelist;

import android.content.Context;

import java.util.ArrayList;

public class WhitelistManager {

    private static WhitelistManager instance;

    /**
     * Kept free of duplicates by addListener; callbacks run in registration order.
     */
    private ArrayList<WhitelistListener> listeners = new ArrayList<>();
    private ArrayList<String> items = new ArrayList<>();

    private WhitelistManager() {
    }

    public static WhitelistManager getInstance(Context context) {
        if (instance == null) {
            instance = new WhitelistManager();
        }
        return instance;
    }

    public boolean isWhitelisted(String packageName) {
        // A linear search over the list, so the cost grows with the number of items.
        return items.contains(packageName);
    }

    public void addListener(WhitelistListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(WhitelistListener listener) {
        if (!listeners.remove(listener)) {
            listeners.remove(listener);
        }
    }

    public void addItem(String packageName) {
        if (!items.contains(packageName)) {
            items.add(packageName);
            // Listeners run synchronously on the caller's thread; registering or removing a
            // listener inside a callback would throw ConcurrentModificationException.
            for (WhitelistListener listener : listeners) {
                listener.onItemAdded(packageName);
            }
        }
    }

    public void removeItem(String packageName) {
        if (items.contains(packageName)) {
            items.remove(packageName);
            for (WhitelistListener listener : listeners) {
                listener.onItemRemoved(packageName);
            }
        }
    }

    /**
     * Same membership change as removeItem, but it fires onItemDropped instead, so listeners can
     * tell the two apart.
     */
    public void dropItem(String packageName) {
        if (items.contains(packageName)) {
            items.remove(packageName);
            for (WhitelistListener listener : listeners) {
                listener.onItemDropped(packageName);
            }
        }
    }

    public void clear() {
        // Fires no callbacks, so listeners keep their old view.
        items.clear();
    }

    public ArrayList<String> getItems() {
        // Returns the live list, so changes made through it bypass the listeners.
        return items;
    }

    public interface WhitelistListener {
        void onItemAdded(String packageName);

        void onItemRemoved(String packageName);

        void onItemDropped(String packageName);
    }
}
