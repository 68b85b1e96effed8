/*
 * Searches the server's user directory through Smack's user search and turns each reported row
 * into SearchItem results. onSearch runs the query on the caller's thread. onSearchAsyn hands the
 * same query to the client's background runner and passes the list to a listener. Both go through
 * processQuery, which needs the shared client's open connection and its roster manager.
 * processQuery marks each hit as a stranger or not by checking it against the current contacts
 * map.
 */
package com.quarafen.core.search;

import com.quarafen.core.ClientContext;
import com.quarafen.core.XClient;
import com.quarafen.core.roster.ContactItem;
import com.quarafen.core.util.StringUtils2;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.search.ReportedData;
import org.jivesoftware.smackx.search.UserSearchManager;
import org.jivesoftware.smackx.xdata.Form;

public final class SearchManager extends ClientContext {
	private String TAG = SearchManager.class.getSimpleName();

	private final XClient mXClient;

	public SearchManager(XClient client) {
		this.mXClient = client;
	}

	@Override
	public void load(boolean isTourist) {
	}

	@Override
	public void shutdown() {

	}

	/**
	 * 搜索用户
	 * 
	 * @param userName
	 * @return
	 */
	public List<SearchItem> onSearch(String userName) {
		return processQuery(userName);
	}

	/**
	 * Returns at once. The listener, if not null, is called later from the runnable that
	 * runInBackground executes, with a list that is empty rather than null when the search fails.
	 */
	public void onSearchAsyn(final String userName, final onSearchResultListener listener) {

		Runnable run = new Runnable() {
			@Override
			public void run() {
				List<SearchItem> reusnlt = processQuery(userName);
				if (listener != null) {
					listener.onSearchResult(reusnlt);
				}
			}
		};
		mXClient.runInBackground(run);
	}

	/**
	 * 搜索用户
	 * 
	 * @param userName
	 * @return
	 */
	List<SearchItem> processQuery(String userName) {
		// Any exception from the search, such as the server offering no search service, is caught,
		// and the results gathered so far are returned, so callers never receive null.
		List<SearchItem> results = new ArrayList<SearchItem>();
		try {
			UserSearchManager usm = new UserSearchManager(getXMPPConnection());
			String myJid = StringUtils.parseBareAddress(getXMPPConnection().getUser());
			// The search service is addressed as the "search." subdomain of the connected server,
			// for example "search.example.org" for the service name "example.org".
			Form searchForm = usm.getSearchForm("search." + getXMPPConnection().getServiceName());
			Form answerForm = searchForm.createAnswerForm();
			// The answer form asks the service to match on the Username field, with the given text
			// as the search term.
			answerForm.setAnswer("Username", true);
			answerForm.setAnswer("search", userName);
			ReportedData data = usm.getSearchResults(answerForm, "search." + getXMPPConnection().getServiceName());
			// Column labels are collected only for the debug log; the rows below are read by field
			// name.
			List<String> columnList = new ArrayList<String>();
			List<ReportedData.Column> columns = data.getColumns();
			for (ReportedData.Column column : columns) {
				String label = column.getLabel();
				mXClient.d(TAG, "seatch:label-->" + label);
				columnList.add(label);
			}

			Map<String, ContactItem> rosters = mXClient.getRosterManager().getContactsAsMap();
			for (ReportedData.Row row : data.getRows()) {
				// A row can hold several values for one field. Index i pairs the i-th jid with the
				// i-th Username and sign when those lists are long enough; otherwise the item
				// keeps null for them.
				List<String> jids = row.getValues("jid");
				List<String> nickNames = row.getValues("Username");
				List<String> signs = row.getValues("sign");
				for (int i = 0; i < jids.size(); i++) {
					String _jid = jids.get(i);
					SearchItem contact = new SearchItem(_jid);
					if (nickNames != null && i < nickNames.size()) {
						contact.setNickName(nickNames.get(i));
					}
					if (signs != null && i < signs.size()) {
						contact.setSign(signs.get(i));
					}

					try {
						// Roster keys are compared with the part before '@', so a hit counts as a
						// known contact when that local part is a key in the contacts map.
						String unJid = StringUtils2.parseName(_jid);
						if (rosters.containsKey(unJid)) {
							contact.setStranger(false);
						} else {
							contact.setStranger(true);
						}
					} catch (Exception ex) {
						ex.printStackTrace();
					}

					// Leaves out the logged-in account. The own bare JID is tested with contains,
					// so any hit whose jid is a substring of it is dropped too.
					if (!myJid.contains(_jid)) {
						results.add(contact);
					}
				}
			}
			return results;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return results;
	}
}
