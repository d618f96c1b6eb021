package com.elrifen.library.account;

import com.elrifen.library.business.model.AccountInfo;
import com.elrifen.library.device2.ByteCodec;
import com.elrifen.library.log.BaseComponent;
import com.google.gson.Gson;

/**
 * 账号信息存储: AccountInfo 以 JSON 加密保存在本地.
 */
public class AccountManager extends BaseComponent {

    /**
     * volatile is needed for the double-checked locking, so another thread never sees a partly
     * built instance.
     */
    public static volatile AccountManager instance;

    public static AccountManager getInstance() {
        if (instance == null) {
            synchronized (AccountManager.class) {
                if (instance == null) instance = new AccountManager();
            }
        }
        return instance;
    }

    public volatile AccountInfo account;

    /**
     * Reads the stored account the first time; afterwards the one in memory, which every change and
     * save goes through, is kept, so threads never overwrite each other's changes with an older copy.
     * With nothing stored an empty account is made.
     */
    public synchronized void loadAccount() {
        if (account != null) return;
        try {
            // saveAccount uses the same key; changing it in one place alone loses the stored
            // account.
            account = new Gson().fromJson(ByteCodec.getDecrypted("security-data-2"), AccountInfo.class);
        } catch (Exception e) {
            error("Load account failed: %s", e);
        }
        // A decrypt or parse failure is only logged, then also ends in an empty account.
        if (account == null) account = new AccountInfo();
    }

    /**
     * The account holds the security key in clear, so it is stored encrypted.
     */
    public synchronized void saveAccount() {
        // Called before loadAccount, this stores the JSON of null.
        ByteCodec.putEncrypted("security-data-2", new Gson().toJson(account));
    }
}
