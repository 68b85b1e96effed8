/*
 * Stand-in for the app's backend, which can't be had: an Openfire-style XMPP server with the
 * app's "petlove" plug-in and its HTTP services. One process, one in-memory store; start it with
 * the README's command. Settings (system properties): backend.domain, the XMPP domain
 * (pet.example); backend.xmpp, its port (5222); backend.users, the user service's port (9090).
 */
package backend;

public final class Backend {

	public static void main(String[] args) throws Exception {
		Store store = new Store();
		new XmppServer(store, System.getProperty("backend.domain", "pet.example"))
				.start(Integer.getInteger("backend.xmpp", 5222));
		final HttpService http = new HttpService(store);
		http.start(Integer.getInteger("backend.users", 9090), "/plugins/petlove/petuserservice", new HttpService.Handler() {
			public String answer(java.util.Map<String, String> p) {
				return http.userService(p);
			}
		});
		System.out.println("backend ready");
		Thread.currentThread().join();
	}

	static void daemon(Runnable r) {
		Thread t = new Thread(r);
		t.setDaemon(true);
		t.start();
	}
}
