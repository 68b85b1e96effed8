/*
 * Turns rows of the chat message table into list rows: picture, voice or text bubbles, on the
 * right for messages from the logged-in user and on the left otherwise. newView picks a layout
 * from the message body, and both newView and bindView hand the row to setupView, which fills the
 * time label, avatar and content and attaches the click and long-press handlers. A long press
 * opens a dialog that deletes one row or the whole conversation; this removes records and files,
 * re-queries the cursor, keeps the photo-position map in step, and stores a placeholder last
 * message in the session table when needed. Voice playback in every row shares one RecorderManager
 * and one AnimationDrawable field.
 */
package com.pet.client.ui.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.AnimationDrawable;
import android.text.SpannableString;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.pet.client.ClientCache;
import com.pet.client.PetApplication;
import com.pet.client.bitmap.UrlFormatUtil;
import com.pet.client.data.MessageTable;
import com.pet.client.data.SessionTable;
import com.pet.client.ui.BaseDialog;
import com.pet.client.ui.ImagePagerActivity;
import com.pet.client.ui.UserDetailActivity;
import com.pet.client.util.ChatFaceExpressionUtil;
import com.pet.client.util.FileUtils;
import com.pet.client.util.RecorderManager;
import com.x.clinet.R;
import com.quarafen.core.listener.AvatarItem;
import com.quarafen.core.smackext.MediaInfo;
import com.quarafen.core.util.MessageUtil;
import com.quarafen.core.util.StringHelper;
import com.quarafen.core.util.StringUtils2;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import org.jivesoftware.smack.packet.Message;

@SuppressLint({ "InflateParams", "UseSparseArrays" })
public class MessageAdapter extends CursorAdapter {

	// Avatars keyed by the user-name part of a JID; a sender with no entry gets the default head
	// drawable.
	private Map<String, AvatarItem> avatormaps = new HashMap<String, AvatarItem>();
	// Packet IDs of received voice messages played through this adapter, checked alongside the
	// subject's read flag so the unread dot stays hidden when the row is bound again.
	HashMap<String, Boolean> readStatusHashMap = new HashMap<String, Boolean>();
	// A TreeMap so values iterate in row order; the key is the cursor position of a picture row
	// and the value its file URI. Only rows bound so far are present, and shiftPhotos renumbers
	// keys after a single deletion.
	private Map<Integer, String> mapPhoto = new TreeMap<Integer, String>();
	
	
	private LayoutInflater mInflater;
	Context mContext;
	
	ClientCache cache;

	// User-name part of the logged-in account, compared with each sender to decide the side of the
	// row.
	final String userName;
	// Set as a side effect of isUserRight: the own user name for own messages, otherwise the
	// message's recipient; sendMessage and deleteAllMessage use whatever value the last bound row
	// left here.
	String _user;
	String mParticipant;
	ImageLoader mImageLoader;
	private RecorderManager mRecorderManager;
	// Animation of the voice icon last clicked, shared so the recorder's state listener can stop
	// it.
	AnimationDrawable ad;

	@SuppressWarnings("deprecation")
	public MessageAdapter(Context context, Cursor c) {
		// autoRequery is off; deleteMessage and deleteAllMessage call requery themselves after
		// changing the table.
		super(context, c, false);
		mContext = context;
		mInflater = LayoutInflater.from(context);
		userName = StringUtils2.parseName(PetApplication.getXClient().getAccount().getUsername());
		mImageLoader = PetApplication.getInstance().getImageLoader();
		cache = PetApplication.getInstance().getClientCache();
		// Playback reads audio from the client cache's chat file directory.
		mRecorderManager = new RecorderManager(context, cache.getChatFile());
	}

	public void putAllAvator(Map<String, AvatarItem> maps) {
		// Clearing first means users missing from the new map fall back to the default avatar.
		avatormaps.clear();
		avatormaps.putAll(maps);
	}

	public void setParticipant(String participant) {
		mParticipant = participant;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		// Passing null makes CursorAdapter call newView every time, so a row never reuses a view
		// inflated with another layout, such as a voice row shown for a text message.
		return super.getView(position, null, parent);
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent){
		Message _item = MessageTable.formatMessage(cursor);
		// 判断消息是否是本用户的
		View view = null;
		// Also updates _user for this row.
		boolean right = isUserRight(_item);
		String _body = _item.getBody();
		// Only a non-empty body that is a file message can get a picture or voice row; for example
		// an image sent by this user inflates row_sent_picture, the same image received inflates
		// row_received_picture.
		if (StringHelper.isText(_body)) {
			if (MessageUtil.isFileMessage(_body)) {
				if (MessageUtil.isFileImage(_body)) {
					if (right) {
						view = mInflater.inflate(R.layout.row_sent_picture, null);
					} else {
						view = mInflater.inflate(R.layout.row_received_picture, null);
					}
				} else if (MessageUtil.isFileAudio(_body)) {
					if (right) {
						view = mInflater.inflate(R.layout.row_sent_voice, null);
					} else {
						view = mInflater.inflate(R.layout.row_received_voice, null);
					}
				} else if (MessageUtil.isFileVideo(_body)) {
					if (right) {
						System.out.println("视频？");
					} else {
						System.out.println("视频？");
					}
				}
			}
		}
		// Text, an empty body and any file kind without its own row all use the text row.
		if (view == null) {
			if (right) {
				view = mInflater.inflate(R.layout.chatting_item_msg_text_right, null);
			} else {
				view = mInflater.inflate(R.layout.chatting_item_msg_text_left, null);
			}
		}
		// 判断实现时间显示
		String previousTime = MessageTable.formatMessageGetPreviousTime(cursor);
		// The cursor position is the index later used for deletion and for the photo map.
		setupView(context, view, right, _item, previousTime, cursor.getPosition());
		return view;
	}

	// Returns true when the sender's name equals userName and false otherwise. With no sender, a
	// message not addressed to this user counts as own and leaves _user unchanged; one addressed
	// to this user is compared like any other sender.
	private boolean isUserRight(Message msg) {
		boolean result = true;
		String _fromUnJid = StringUtils2.parseName(msg.getFrom());
		if (_fromUnJid == null) {
			String _to = StringUtils2.parseName(msg.getTo());//判断TO是不是自己
			if (!_to.equals(userName)) {
				return result;
			}
			_fromUnJid = "";
		}
		if (_fromUnJid.equals(userName)) {
			_user = this.userName;
		} else {
			_user = msg.getTo();
			result = false;
		}
		return result;
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		// Same steps as newView without inflating; the view already has the layout for this row's
		// kind.
		Message _item = MessageTable.formatMessage(cursor);
		// 判断消息是否是本用户的
		 boolean right = isUserRight(_item);
		// 判断实现时间显示
		String previousTime = MessageTable.formatMessageGetPreviousTime(cursor);
		setupView(context, view, right, _item, previousTime, cursor.getPosition());
	}

	private void setupView(Context ctx, View view, boolean right, Message entity, String previousTime, int index){
		String _jidT;
		// For own messages with no sender the avatar, detail screen and read marking use the own
		// user name.
		if (right) {
			_jidT = StringUtils2.parseName(entity.getFrom());
			if (_jidT == null) {
				_jidT = userName;
			}
		} else {
			_jidT = StringUtils2.parseName(entity.getFrom());
		}
		final String _jid = _jidT;
		String _body = entity.getBody();
		if (StringHelper.isText(_body)) {
			if (MessageUtil.isFileMessage(_body)) {
				if (MessageUtil.isFileImage(_body)) {
					TextView tvSendTime = (TextView) view.findViewById(R.id.tv_sendtime);
					ImageView iv = (ImageView) view.findViewById(R.id.iv_sendPicture);
					ImageView icon = (ImageView) view.findViewById(R.id.iv_userhead);
					// The subject holds fields separated by "/": the first is the display time
					// and, for voice rows, the second a read flag; "12:30/false" shows 12:30.
					String mCurrentTime = entity.getSubject().split("/")[0];
					// 判断是展示时间
					if (!previousTime.equals(mCurrentTime)) {
						tvSendTime.setText(mCurrentTime);
					} else {
						tvSendTime.setVisibility(View.GONE);
					}
					//头像
					AvatarItem avatar = avatormaps.get(_jid);
					String imageUri;
					if (avatar != null) {
						if (AvatarItem.hasAvatar(avatar)) {
							imageUri = UrlFormatUtil.formatUrlFile(avatar.getAvatorFile());
							mImageLoader.displayImage(imageUri, icon, PetApplication.getInstance().getOptions());
						} else {//本地
							imageUri = UrlFormatUtil.formatUrlDrawable(R.drawable.morentoux);
							mImageLoader.displayImage(imageUri, icon, PetApplication.getInstance().getOptions());
						}
					} else {
						imageUri = UrlFormatUtil.formatUrlDrawable(R.drawable.morentoux);
						mImageLoader.displayImage(imageUri, icon, PetApplication.getInstance().getOptions());
					}
					MediaInfo mediaInfo = MessageUtil.formToMediaInfo(_body);
					final String imgPath = mediaInfo.mFilePath;
					// 展示图片
					if (StringHelper.isText(mediaInfo.mFilePath)) {
						//加入图片浏览器的集合
						mapPhoto.put(index, "file://"+imgPath);
						String fileUri = null;
						File _photoFile = null;
						if (cache != null) {
							_photoFile = cache.getPhotos();
						}
						// A copy in the cache's photos directory is named by the SHA-1 of the
						// original path and is preferred when it exists; the placeholder is set
						// first so the image view is never empty while loading.
						String _sha = StringHelper.sha1(imgPath);
						iv.setImageResource(R.drawable.morentoux);
						if (_photoFile != null) {
							fileUri = _sha;
							File _file = new File(_photoFile, fileUri);
							if (_file.exists()) {
								imageUri = "file://" + _file.toString();
								mImageLoader.displayImage(imageUri, iv, PetApplication.getInstance().getOptionsNoRounde());
							} else {
								imageUri = "file://" + imgPath;
								mImageLoader.displayImage(imageUri, iv, PetApplication.getInstance().getOptionsNoRounde());
							}
						} else {
							imageUri = "file://" + imgPath;
							mImageLoader.displayImage(imageUri, iv, PetApplication.getInstance().getOptions());
						}
					}
					// Builds the browser list in row order and finds the clicked picture in it.
					// With mapPhoto {2: a_thumb.jpg, 5: b_thumb.jpg}, clicking b opens index 1 of
					// [a.jpg, b.jpg], since "_thumb" is removed from every URI.
					iv.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							ArrayList<String> photos = new ArrayList<String>();
							int position = 0;
							int count = 0;
							
							for (String photo : mapPhoto.values()) {
								if(photo.equals("file://"+imgPath)){
									position = count;
								}
								count++;
								photos.add(photo.replace("_thumb", ""));
							}
							imageBrower(position, photos);
						}
					});
					// Only rows from other users open the detail screen on avatar click.
					if (!right) {// 非本用户 点击头像 进入用户个人详情信息
						icon.setOnClickListener(new View.OnClickListener() {// 设置点击头像的时候的监听.
									@Override
									public void onClick(View v) {
										mContext.startActivity(new Intent(mContext, UserDetailActivity.class).putExtra("user", _jid));
									}
								});
					}
					// button Img long click
					iv.setOnLongClickListener(new View.OnLongClickListener() {
						@Override
						public boolean onLongClick(View v) {
							ShowDeleteDialog(index);
							return true;
						}
					});
				}
				else if (MessageUtil.isFileAudio(_body)) {
					// get view
					TextView tvSendTime = (TextView) view.findViewById(R.id.tv_sendtime);
					final ImageView iv = (ImageView) view.findViewById(R.id.iv_voice);
					ImageView icon = (ImageView) view.findViewById(R.id.iv_userhead);
					TextView tv = (TextView) view.findViewById(R.id.tv_length);
					final ImageView iv_read_status = (ImageView) view.findViewById(R.id.iv_unread_voice);
					String mCurrentTime = entity.getSubject().split("/")[0];
					// 判断是展示时间
					if (!previousTime.equals(mCurrentTime)) {
						tvSendTime.setText(mCurrentTime);
					} else {
						tvSendTime.setVisibility(View.GONE);
					}
					//头像
					AvatarItem avatar = avatormaps.get(_jid);
					String imageUri;
					if (avatar != null) {
						if (AvatarItem.hasAvatar(avatar)) {
							imageUri = UrlFormatUtil.formatUrlFile(avatar.getAvatorFile());
							mImageLoader.displayImage(imageUri, icon, PetApplication.getInstance().getOptions());
						} else {//本地
							imageUri = UrlFormatUtil.formatUrlDrawable(R.drawable.morentoux);
							mImageLoader.displayImage(imageUri, icon, PetApplication.getInstance().getOptions());
						}
					} else {
						imageUri = UrlFormatUtil.formatUrlDrawable(R.drawable.morentoux);
						mImageLoader.displayImage(imageUri, icon, PetApplication.getInstance().getOptions());
					}
					final String packetId = entity.getPacketID();
					if (!right) {// 非本用户 点击头像 进入用户个人详情信息
						icon.setOnClickListener(new View.OnClickListener() {// 设置点击头像的时候的监听.
							@Override
							public void onClick(View v) {
								mContext.startActivity(new Intent(mContext, UserDetailActivity.class).putExtra("user", _jid));
							}
						});
						//判断语音是否播放
						String isRead = entity.getSubject().split("/")[1];
						if (isRead.equals("false")) {
							iv_read_status.setVisibility(View.GONE);
						} else {
							if (readStatusHashMap.get(packetId) != null && readStatusHashMap.get(packetId)) {
								iv_read_status.setVisibility(View.GONE);
							} else {
								iv_read_status.setVisibility(View.VISIBLE);
							}
						}
					} 
					final MediaInfo mediaInfo = MessageUtil.formToMediaInfo(_body);
					final String audioPath = mediaInfo.mFilePath;
					// A received message is marked read in the table and in readStatusHashMap
					// before playing. The animation drawable is set first so the cast of
					// getDrawable holds. Because the recorder is shared, a click while any audio
					// plays stops playback instead of starting this one.
					iv.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							if (right) {
								iv.setImageResource(R.drawable.voice_send_anim);
							} else {
								iv.setImageResource(R.drawable.voice_receive_anim);
								MessageTable.getInstance().markItemReadAudio(userName, _jid, packetId);
								iv_read_status.setVisibility(View.GONE);
								readStatusHashMap.put(packetId, true);
							}
							ad = (AnimationDrawable) iv.getDrawable();
							if (mRecorderManager.isPlaying()) {
								mRecorderManager.stop();
								if (ad.isRunning()) {
									ad.stop();
								}
								if (right) {
									iv.setImageResource(R.drawable.chatto_voice_playing);
								} else {
									iv.setImageResource(R.drawable.chatfrom_voice_playing);
								}
								iv.clearAnimation();
							} else {
								mRecorderManager.startPlayback(mContext, audioPath, true);
								if (ad.isRunning()) {
									ad.stop();
								}
								ad.start();
							}
						}
					});
					// Length is the descriptor text after the first colon plus a seconds mark; a
					// descriptor "x:7" shows 7″.
					String time = mediaInfo.mDescript.substring(mediaInfo.mDescript.indexOf(":") + 1) + "″";
					tv.setText(time);
					// The recorder holds a single listener and each bound voice row replaces it,
					// so callbacks reach the handler of the most recently bound voice row, which
					// works through the shared ad field. State 3 stops the animation, resets the
					// icon and asks the list to rebind.
					mRecorderManager.setOnStateChangedListener(new RecorderManager.OnStateChangedListener() {
						@Override
						public void onStateChanged(int state) {
							if (3 == state) {
								ad.stop();
								if (right) {
									iv.setImageResource(R.drawable.chatto_voice_playing);
								} else {
									iv.setImageResource(R.drawable.chatfrom_voice_playing);
								}
								iv.clearAnimation();
								MessageAdapter.this.notifyDataSetChanged();
							}
						}

						@Override
						public void onError(int error) {
							ad.stop();
							iv.clearAnimation();
							if (right) {
								iv.setImageResource(R.drawable.chatto_voice_playing);
							} else {
								iv.setImageResource(R.drawable.chatfrom_voice_playing);
							}
						}
					});
					
					//删除
					iv.setOnLongClickListener(new View.OnLongClickListener() {
						@Override
						public boolean onLongClick(View v) {
							ShowDeleteDialog(index);
							return true;
						}
					});
				} else if (MessageUtil.isFileVideo(_body)) {
					System.out.println("视频？");
				}
			} else {
				// get view
				final TextView tvSendTime = (TextView) view.findViewById(R.id.tv_sendtime);
				TextView tvContent = (TextView) view.findViewById(R.id.tv_chatcontent);
				ImageView icon = (ImageView) view.findViewById(R.id.iv_userhead);
				// 设置时间显示
				String mCurrentTime = entity.getSubject().split("/")[0];
				if (!previousTime.equals(mCurrentTime)) {
					tvSendTime.setText(mCurrentTime);
				} else {
					tvSendTime.setVisibility(View.GONE);
				}
				
				//content
				tvContent.setText(_body);
				// 添加的是Spannable
				try {
					// The pattern matches face codes f0 followed by two digits, or f100 to f107,
					// which are replaced by spans.
					SpannableString spannableString = ChatFaceExpressionUtil.getExpressionString(mContext, _body, "f0[0-9]{2}|f10[0-7]");
					tvContent.setText(spannableString);
				} catch (NumberFormatException e) {
					e.printStackTrace();
				} catch (SecurityException e) {
					e.printStackTrace();
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				}
				//头像
				AvatarItem avatar = avatormaps.get(_jid);
				String imageUri;
				if (avatar != null) {
					if (AvatarItem.hasAvatar(avatar)) {
						imageUri = UrlFormatUtil.formatUrlFile(avatar.getAvatorFile());
						mImageLoader.displayImage(imageUri, icon, PetApplication.getInstance().getOptions());
					} else {//本地
						imageUri = UrlFormatUtil.formatUrlDrawable(R.drawable.morentoux);
						mImageLoader.displayImage(imageUri, icon, PetApplication.getInstance().getOptions());
					}
				} else {
					imageUri = UrlFormatUtil.formatUrlDrawable(R.drawable.morentoux);
					mImageLoader.displayImage(imageUri, icon, PetApplication.getInstance().getOptions());
				}
				// 点击头像进入详情
				if (!right) {// 非本用户 点击头像 进入用户个人详情信息
					icon.setOnClickListener(new View.OnClickListener() {// 设置点击头像的时候的监听.
								@Override
								public void onClick(View v) {
									mContext.startActivity(new Intent(mContext, UserDetailActivity.class).putExtra("user", _jid));
								}
							});
				}
				// 消息长按事件的处理
				tvContent.setOnLongClickListener(new View.OnLongClickListener() {
					@Override
					public boolean onLongClick(View v) {
						ShowDeleteDialog(index);
						// Unlike the picture and voice rows, this returns false, so the long press
						// is not consumed.
						return false;
					}
				});

			}
		}
	}

	private void ShowDeleteDialog(final int index) {
		// Three buttons: delete this row, delete the whole conversation, or cancel.
		BaseDialog.getDialog(mContext, "提示", "确认要删除聊天记录?", "确认", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				deleteMessage(index);
			}
		}, "删除全部", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				deleteAllMessage();
			}
		}, "取消", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		}).show();
	}

	/*
	 *  按位置删除消息
	 */
	public void deleteMessage(int index) {
		Cursor cursor = getCursor();
		cursor.moveToPosition(index);
		// Id and body are read before the row is removed, because after requery this position may
		// hold another message.
		long _id = MessageTable.getId(cursor);
		Message _item = MessageTable.formatMessage(cursor);
		//删除语音、图片
		if (MessageUtil.isFileMessage(_item.getBody())) {
			MediaInfo mediaInfo = MessageUtil.formToMediaInfo(_item.getBody());
			if (mediaInfo != null && StringHelper.isText(mediaInfo.mFilePath)) {
				File _file = new File(mediaInfo.mFilePath);
				// An attached picture or audio file is deleted from disk along with its record.
				_file.delete();
			}
		}
		MessageTable.getInstance().removeMessage(_id);//删除message记录
		// Renumbers the photo map before rows are rebound so keys match the new positions.
		shiftPhotos(index);
		//重置最后一条消息
		if (cursor != null) {
			cursor.requery();
		}
		// Only removing the last row changes the session's last message. With 5 rows, deleting
		// index 4 leaves count 4, so the new last body is saved; deleting index 2 changes nothing.
		if (index == getCount()) {
			if (getCount() == 0) {
				// Two spaces are stored when no messages remain or the new last body is empty.
				sendMessage("  ");
			} else {
				cursor.moveToLast();
				Message lastMes = MessageTable.formatMessage(cursor);
				String _body = lastMes.getBody();
				if (_body != null && !_body.equals("")) {
					sendMessage(_body);
				} else {
					sendMessage("  ");
				}
			}
		}
		notifyDataSetChanged();
	}

	/*
	 * 删除所有消息
	 */
	public void deleteAllMessage() {
		// Removes every message between this user and the participant, then drops all photo
		// positions.
		MessageTable.getInstance().removeAllMessage(userName, StringUtils2.parseName(mParticipant));//删除message记录
		mapPhoto.clear();
		if (cache != null) {//删除音频图片
			// The media directory deleted is the chat file directory plus the name part of _user,
			// as left by the last bound row.
			File _path = new File(cache.getChatFile() + File.separator + StringUtils2.parseName(_user));
			FileUtils.deleteDir(_path.toString());
		}
		Cursor cursor = getCursor();
		if (cursor != null) {
			cursor.requery();
		}
		sendMessage("  ");
		notifyDataSetChanged();
	}

	/*
	 * 保存一条本地会话消息，作为会话的最后一条消息
	 */
	private void sendMessage(String text) {
		// Nothing is sent over the network: the message is built locally and saved as the
		// session's last message, from this client's JID to _user.
		Message msg = new Message();
		msg.setFrom(PetApplication.getXClient().getJID());
		msg.setBody(text);
		msg.setTo(_user);
		String account = PetApplication.getXClient().getAccount().getUsername();
		//最后一条message
		SessionTable.getInstance().saveSessionItem(account, _user, mParticipant, msg);
	}

	public void stopRecorder() {
		// Can be called at any time, for example when the chat screen closes; it stops only while
		// audio plays.
		if (mRecorderManager != null && mRecorderManager.isPlaying()) {
			mRecorderManager.stop();
		}
	}
	
	
	
	// Keys below the deleted index stay, the deleted key is dropped and keys above move down by
	// one; {1: a, 3: b, 6: c} with index 3 becomes {1: a, 5: c}.
	private void shiftPhotos(int index) {
		Map<Integer, String> shifted = new TreeMap<Integer, String>();
		for (Map.Entry<Integer, String> e : mapPhoto.entrySet()) {
			if (e.getKey() < index) {
				shifted.put(e.getKey(), e.getValue());
			} else if (e.getKey() > index) {
				shifted.put(e.getKey() - 1, e.getValue());
			}
		}
		mapPhoto = shifted;
	}

	protected void imageBrower(int position, ArrayList<String> urls) {
		// The pager receives the URI list and the starting index as extras.
		Intent intent = new Intent(mContext, ImagePagerActivity.class);
		intent.putExtra("image_urls", urls);
		intent.putExtra("image_index", position);
		mContext.startActivity(intent);
	}
}
