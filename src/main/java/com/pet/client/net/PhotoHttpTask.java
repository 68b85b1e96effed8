/*
 * Downloads a list of photos into a local cache directory and skips those already cached. Each
 * photo is stored under a file named by the SHA-1 of its photo url, so hasPhotoImage and
 * networking compute the same name. Fill the queue through the constructors or addAllTask, and set
 * the directory through setPhotoFile, before run.
 */
package com.pet.client.net;

import android.content.Context;

import com.pet.client.util.FileUtils;
import com.pet.client.util.HttpHelper;
import com.pet.xmpp.plugin.result.PhotoItem;
import com.quarafen.core.util.StringHelper;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.http.client.ClientProtocolException;

public final class PhotoHttpTask implements Runnable{
	private File photoFile;
	String TAG="PhotoHttpTask";
	/**
	 * This is a plain ArrayList read through a fail-fast iterator, so adding tasks while run
	 * iterates throws ConcurrentModificationException.
	 */
	private List<PhotoItem> queue;
	private Context mContext;
	public PhotoHttpTask(Context _ctx){
		mContext=_ctx;
		this.queue=new ArrayList<PhotoItem>();
	}
	public PhotoHttpTask(Context _ctx,List<PhotoItem> _list){
		mContext=_ctx;
		this.queue=new ArrayList<PhotoItem>();
		if(_list!=null)
		queue.addAll(_list);
	}
	public void addAllTask(List<PhotoItem> _list){
		if(_list!=null){
			queue.addAll(_list);
		}
	}
	
	/**
	 * Returns true only if the cache file for the item's url exists in path; the file's contents
	 * are not checked.
	 */
	public static final boolean hasPhotoImage(File path,PhotoItem _item){
		boolean flag=true;
		String _sha=StringHelper.sha1(_item.getPhotourl());
		File _file=new File(path,_sha);
		if(!_file.exists()){flag=false;}
		return flag;
	}
	
	@Override
	public void run() {
		try{
			networking();
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}
	
	void networking(){
		for (Iterator<PhotoItem> iterator = queue.iterator(); iterator.hasNext();) {
			PhotoItem _item = (PhotoItem) iterator.next();
			if(!hasPhotoImage(getPhotoFile(),_item)){
				try {
					byte[] bytes=HttpHelper.getHttpData(mContext, "http://bbs.pets.example:81/uphoto/" + _item.getPhotourl());
					// A null result writes nothing and the queue is kept, so a later run tries
					// that item again.
					if(bytes!=null){
						String _sha=StringHelper.sha1(_item.getPhotourl());						
						File _file=new File(getPhotoFile(),_sha);
						FileUtils.saveFile(bytes, _file);
					}
				} catch (ClientProtocolException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	public File getPhotoFile() {
		return photoFile;
	}
	public void setPhotoFile(File photoFile) {
		this.photoFile = photoFile;
	}

}
