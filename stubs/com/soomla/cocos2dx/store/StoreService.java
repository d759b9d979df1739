// Stand-in for Soomla's store service (billing can't be had here): nothing is ever paid for.
package com.soomla.cocos2dx.store;

public class StoreService {

    private static StoreService instance;

    public static StoreService getInstance() {
        if (instance == null) instance = new StoreService();
        return instance;
    }
}
