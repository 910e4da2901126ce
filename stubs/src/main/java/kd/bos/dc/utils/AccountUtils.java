// Stand-in for the host platform's API (kd.bos): the one account of this host, from the settings (iscb.account, iscb.account.name, iscb.tenant).
package kd.bos.dc.utils;

import java.util.Collections;
import java.util.List;

import kd.bos.context.HostSettings;
import kd.bos.dc.api.model.Account;

public class AccountUtils {
	private static Account account() {
		String id = HostSettings.get("iscb.account", "1");
		return new Account(id, HostSettings.get("iscb.account.name", "iscb"), id, HostSettings.get("iscb.tenant", "iscb"));
	}

	public static List<Account> getAllAccountsOfCurrentEnv() {
		return Collections.singletonList(account());
	}

	public static Account getAccountById(String accountId) {
		Account a = account();
		if (!a.getAccountId().equals(accountId)) {
			throw new IllegalArgumentException("no account " + accountId + " in this host");
		}
		return a;
	}
}
