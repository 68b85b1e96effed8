/*
 * Adapts contact rows to Android's ArrayAdapter and SectionIndexer. Each row shows its index
 * letter only when it starts a run of that letter, and an unread badge when the count is above
 * zero. It also shows either a fixed icon for the two special rows or an avatar looked up in
 * avatormaps, falling back to a default picture. The sidebar's sections map to positions by
 * scanning the rows' letters.
 */
package com.pet.client.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.pet.client.PetApplication;
import com.pet.client.bitmap.UrlFormatUtil;
import com.pet.client.entity.RosterItem;
import com.pet.client.view.Sidebar;
import com.quarafen.core.listener.AvatarItem;
import com.quarafen.core.roster.AbstractContact;
import com.quarafen.core.util.StringUtils2;
import com.x.clinet.R;

import java.util.AbstractList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The contact list: the new-friends and groups rows, then the friends under their index letters;
 * the sidebar finds a letter's first friend through it.
 */
public class ContactAdapter extends ArrayAdapter<RosterItem> implements SectionIndexer {

	private final int resource;
	/**
	 * Keyed by the value StringUtils2.parseName gives for a row's name; changed only through
	 * putAllAvator.
	 */
	private final Map<String, AvatarItem> avatormaps = new HashMap<String, AvatarItem>();

	public ContactAdapter(Context context, int resource, List<RosterItem> objects, Sidebar sidebar) {
		super(context, resource, objects);
		this.resource = resource;
	}

	/**
	 * The roster contacts as rows of this adapter: a view that follows the list as it changes.
	 */
	public static List<RosterItem> rows(final List<? extends AbstractContact> contacts) {
		// Each get builds a fresh RosterItem from the contact, so the rows follow the contacts
		// list without copying, but edits to a returned row are lost. The list is read-only:
		// AbstractList throws UnsupportedOperationException on add or remove.
		return new AbstractList<RosterItem>() {
			@Override
			public RosterItem get(int index) {
				AbstractContact contact = contacts.get(index);
				RosterItem row = new RosterItem();
				row.setName(contact.getName());
				row.setNickName(contact.getNickName());
				row.setUpHeader(contact.getHeader());
				row.setUnreadMsgCount(contact.getUnreadMsgCount());
				return row;
			}

			@Override
			public int size() {
				return contacts.size();
			}
		};
	}

	/**
	 * Replaces the whole avatar set.
	 */
	public void putAllAvator(Map<String, AvatarItem> maps) {
		// Nothing redraws here; rows pick up the new avatars on the next notifyDataSetChanged or
		// rebind.
		avatormaps.clear();
		avatormaps.putAll(maps);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView != null ? convertView
				: LayoutInflater.from(getContext()).inflate(resource, parent, false);
		RosterItem item = getItem(position);
		TextView header = (TextView) view.findViewById(R.id.header);
		TextView name = (TextView) view.findViewById(R.id.name);
		TextView unread = (TextView) view.findViewById(R.id.unread_msg_number);
		ImageView avatar = (ImageView) view.findViewById(R.id.avatar);
		String letter = item.getUpHeader();
		// Case-sensitive against the previous row: letters A, A, B show headers on rows 0 and 2
		// only, and a null or empty letter never shows one.
		boolean first = letter != null && letter.length() > 0
				&& (position == 0 || !letter.equals(getItem(position - 1).getUpHeader()));
		header.setVisibility(first ? View.VISIBLE : View.GONE);
		header.setText(letter);
		unread.setVisibility(item.getUnreadMsgCount() > 0 ? View.VISIBLE : View.GONE);
		unread.setText(String.valueOf(item.getUnreadMsgCount()));
		// The two special rows are known by these fixed names and never use the avatar map.
		if ("item_new_friends".equals(item.getName())) {
			name.setText(R.string.new_friends);
			avatar.setImageResource(R.drawable.new_friends_icon);
		} else if ("item_groups".equals(item.getName())) {
			name.setText(R.string.groups);
			avatar.setImageResource(R.drawable.groups_icon);
		} else {
			name.setText(item.getNickName());
			AvatarItem face = avatormaps.get(StringUtils2.parseName(item.getName()));
			PetApplication.getInstance().getImageLoader().displayImage(AvatarItem.hasAvatar(face)
					? UrlFormatUtil.formatUrlFile(face.getAvatorFile())
					: UrlFormatUtil.formatUrlDrawable(R.drawable.morentoux), avatar, PetApplication.getInstance().getOptions());
		}
		return view;
	}

	@Override
	public Object[] getSections() {
		return Sidebar.SECTIONS;
	}

	/**
	 * The first row under the section's letter; the arrow and the star are the top; -1 for a
	 * letter with no friend.
	 */
	@Override
	public int getPositionForSection(int section) {
		// Sections 0 and 1 both map to the top of the list.
		if (section < 2) {
			return 0;
		}
		for (int i = 0; i < getCount(); i++) {
			// Case-insensitive, unlike the header test in getView; the first match wins.
			if (Sidebar.SECTIONS[section].equalsIgnoreCase(getItem(i).getUpHeader())) {
				return i;
			}
		}
		return -1;
	}

	@Override
	public int getSectionForPosition(int position) {
		String letter = getItem(position).getUpHeader();
		// A null letter, or one not among the sections (indexOf gives -1), maps to section 0.
		return letter == null ? 0 : Math.max(0, Arrays.asList(Sidebar.SECTIONS).indexOf(letter.toUpperCase()));
	}
}
