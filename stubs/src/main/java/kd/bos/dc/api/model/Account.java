// Stand-in for the host platform's API (kd.bos): a data centre (account) of the tenant.
package kd.bos.dc.api.model;

public class Account {
	private final String accountId, accountName, accountNumber, tenantId;

	public Account(String accountId, String accountName, String accountNumber, String tenantId) {
		this.accountId = accountId;
		this.accountName = accountName;
		this.accountNumber = accountNumber;
		this.tenantId = tenantId;
	}

	public String getAccountId() { return accountId; }
	public String getAccountName() { return accountName; }
	public String getAccountNumber() { return accountNumber; }
	public String getTenantId() { return tenantId; }
}
