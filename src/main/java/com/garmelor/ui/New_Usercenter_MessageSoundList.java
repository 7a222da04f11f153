/*
 * Lists message sounds, plays a preview of the tapped one and, on Save, stores its index in shared
 * preferences and returns it to the caller. InitWidget loads the saved position, the default
 * notification URI and the sound list. The item listener moves the selection flag and calls
 * playmusic, which makes a fresh player through shareCreateMedia before loading a raw resource or
 * the URI. Alarm broadcasts reach receiverHandler, which sends message 8888 to mhandler only while
 * this screen is marked current; the handler then shows the alarm icon and plays the app alarm
 * sound. Back and the return layout finish with result 0, and Save finishes with 1.
 */
package com.garmelor.ui;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garmelor.adapter.ListViewSoundListAdapter;
import com.garmelor.app.AppConfig;
import com.garmelor.app.AppContext;
import com.garmelor.common.Get_SoundInfo;
import com.garmelor.common.SoundInfo;
import com.garmelor.common.UIHelper;
import com.garmelor.net.OperationType;
import com.garmelor.tools.CurrentActivity;
import com.garmelor.tools.FastClickUtils;
import com.zenrario.garmelor.R;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class New_Usercenter_MessageSoundList extends BaseClassOfActivities{

	private RelativeLayout sound_reback_layout;
	private TextView save_bt;
	private ListView soundinfo_list;
	private ListViewSoundListAdapter adapter;
	private SharedPreferences app_preference;
	private SharedPreferences.Editor editor;
	private AppConfig appconfig;
	private List<SoundInfo> list;
	private Intent intent;
	private int selectsound_position;//记录被选中的铃声的位置
	private int tmp_selectsound_position;//记录点击的临时变量
	private AudioManager audioManager = null;
	private MediaPlayer mediaPlayer;
	/**
	 * Default notification URI set by getUri. When it is null, position 0 falls back to the raw
	 * resource of list item 1.
	 */
	private Uri uri;
	private Handler mhandler;
	private ImageView alarmimg;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.new_usercenter_messagesound_list);	
				
		// Marks this screen as current. receiverHandler ignores alarm signals unless whichActivity
		// still holds this value, and onResume sets it again after a child screen has changed it.
		AppContext.whichActivity=CurrentActivity.Messagesoundlist;
		intent = this.getIntent();
		InitWidget();		
		
		// Bound to the main looper, so the alarm icon and sound from message 8888 are handled on
		// the UI thread, whatever thread sent the message.
		mhandler=new Handler(this.getMainLooper()){
			@Override
			public void handleMessage(Message msg) {
				if(msg.what==8888){
					AppContext.haswarminfo=1;
					AppContext.setalarmvisible(alarmimg);
					AppContext.playmusic(getApplicationContext());
					
			    }
			}
			
		};
		
		
		sound_reback_layout.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View arg0) {
					// The return layout gives result 0 with the launching intent unchanged, so the
					// tapped sound is not stored.
					setResult(0,intent);
					finish();	
				}
		});
		
		save_bt.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View arg0) {
				// Only Save writes the tapped position to preferences and returns result 1 with it
				// under "selected". tmp_selectsound_position starts at the saved position, so saving
				// without a tap keeps it.
				selectsound_position=tmp_selectsound_position;
				editor.putInt(appconfig.getpositonkey(), selectsound_position);
				editor.commit();
				intent.putExtra("selected", selectsound_position);
				setResult(1,intent);
				finish();
			}
		});	
		
		soundinfo_list.setOnItemClickListener(new OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1,
					int position, long arg3) {
				 // Taps that FastClickUtils reports as too quick are dropped entirely, with no
				 // selection change and no preview.
				 if(!FastClickUtils.isFastClick()){
					 tmp_selectsound_position=position;					
					if(!list.get(position).getselectFlag()){//如果选中的是未被选中的
						 list.get(position).setselectFlag(true);
					     // Clears every other flag so only the tapped row stays flagged. Tapping
					     // the row that is already flagged skips the redraw and only plays its
					     // sound again.
					     for(int i=0;i<list.size();i++){
				    	     if(i!=position){
				    		    list.get(i).setselectFlag(false);
				    	    }
				         }
					    adapter.notifyDataSetChanged();
				        
					    playmusic(position);
				    }else{
					      playmusic(position);
				    }
				 }
			}
		});
		alarmimg.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View arg0) {
				// haswarminfo is cleared before the alarm list opens. When that list returns,
				// onActivityResult resets isdonearminfo.
				AppContext.haswarminfo=0;
				AppContext.setalarmgone(alarmimg);
				
				UIHelper.showArmInfoList(New_Usercenter_MessageSoundList.this);//显示布防警报列表
			}
			
		});
		
		
	}
	
	public void InitWidget() {  
		sound_reback_layout=(RelativeLayout) this. findViewById(R.id.sound_reback_layout);
		save_bt=(TextView) this.findViewById(R.id.save_bt);
		soundinfo_list=(ListView) this.findViewById(R.id.sound_list);
		alarmimg=(ImageView) this.findViewById(R.id.alarmimg);
		appconfig = new AppConfig();
		app_preference=appconfig.getSharedPreferences(this);
		editor=app_preference.edit();	
		selectsound_position=appconfig.getselectsoundposition(app_preference);//得到当前配置的被选中的铃声的位置
		tmp_selectsound_position=selectsound_position;
		getUri();//给uri赋值
		list=new ArrayList<SoundInfo>();
		Get_SoundInfo getsoundinfo=new Get_SoundInfo();
		// getAllSoundInfos receives the saved position, and its result replaces the empty list
		// made just above.
		list=getsoundinfo.getAllSoundInfos(New_Usercenter_MessageSoundList.this, selectsound_position);
		// The adapter is given this same list object, so flag changes made in the item listener
		// appear after notifyDataSetChanged.
		adapter=new ListViewSoundListAdapter(New_Usercenter_MessageSoundList.this,list,R.layout.new_usercenter_messagesound_item);
		soundinfo_list.setAdapter(adapter);
	}  
	
//播放当前铃声
	public void playmusic(int position) {
		// Each preview gets a fresh player. An existing one is stopped, reset and released first,
		// so two previews never play at the same time.
		if (mediaPlayer == null) {
			shareCreateMedia();
		} else {
			mediaPlayer.stop();
			mediaPlayer.reset();
			mediaPlayer.release();
			mediaPlayer = null;
			shareCreateMedia();
		}
		// Position 0 plays the system default notification sound through uri. Every other position
		// plays the raw resource of the list item at that index.
		if(position==0){
		if(uri==null){//如果找不到默认声音则播放列表中第二项的声音
			try {
				
				// The fallback reads list item 1, so this path needs at least two entries. With
				// fewer entries, get throws and the catch-all releases the player.
				AssetFileDescriptor file = getResources()
						.openRawResourceFd(
								list.get(1)
								.getresourceid());
				try {
									mediaPlayer.setDataSource(
											file.getFileDescriptor(),
											file.getStartOffset(), file.getLength());		
				} finally {
					// The descriptor is closed once setDataSource has used it, whether or not that
					// call throws.
					file.close();
				}
				mediaPlayer.prepare();
			
			}catch (IOException e) {
				// Any setup failure releases the player and leaves mediaPlayer null, so the start
				// below is skipped and the next tap builds a new player.
				mediaPlayer.release();
				mediaPlayer = null;
			} catch (IllegalArgumentException e) {
				mediaPlayer.release();
				mediaPlayer = null;
			} catch (IllegalStateException e) {
				mediaPlayer.release();
				mediaPlayer = null;
			} catch (SecurityException e) {
				mediaPlayer.release();
				mediaPlayer = null;
			}catch(Exception e){
				mediaPlayer.release();
				mediaPlayer = null;
			}
		}else{
		    try {
		    	mediaPlayer.setDataSource(New_Usercenter_MessageSoundList.this, uri);
		        mediaPlayer.prepare();
		        
	        }catch (IllegalArgumentException e) {
	        	mediaPlayer.release();
	        	mediaPlayer = null;
			} catch (SecurityException e) {
				mediaPlayer.release();
				mediaPlayer = null;
			} catch (IllegalStateException e) {
				mediaPlayer.release();
				mediaPlayer = null;
			} catch (IOException e) {
				mediaPlayer.release();
				mediaPlayer = null;
			}catch(Exception e){
				mediaPlayer.release();
				mediaPlayer = null;
			}	
		   }
		}else{
		try {			
				AssetFileDescriptor file = getResources()
						.openRawResourceFd(
								list.get(position)
								.getresourceid());
				try {
									mediaPlayer.setDataSource(
											file.getFileDescriptor(),
											file.getStartOffset(), file.getLength());		
				} finally {
					file.close();
				}
				mediaPlayer.prepare();
			   } catch (IOException e) {
				mediaPlayer.release();
				mediaPlayer = null;
			} catch (IllegalArgumentException e) {
				mediaPlayer.release();
				mediaPlayer = null;
			} catch (IllegalStateException e) {
				mediaPlayer.release();
				mediaPlayer = null;
			} catch (SecurityException e) {
				mediaPlayer.release();
				mediaPlayer = null;
			}catch(Exception e){
				mediaPlayer.release();
				mediaPlayer = null;
			}
		}
		// start runs only if setup left a player. A failure in start also releases the player and
		// clears the field.
		try {
			if (mediaPlayer != null) {
				mediaPlayer.start();
			}
		} catch (IllegalStateException e) {
			mediaPlayer.release();
			mediaPlayer = null;
		}
	}
	 
	/**
	 * A Back key press is handled like the return layout: result 0 and nothing saved.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getAction() == KeyEvent.ACTION_DOWN) {
				setResult(0,intent);
				finish();
				return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	 @Override
		protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		  // Only the alarm list's request code is handled; resultCode and data are ignored.
		  switch (requestCode) {
		    case UIHelper.ARMINFOLIST_REQUEST_CODE:
		    	AppContext.isdonearminfo=0;
		    	break;
		    } 
		}
	
	@Override
     protected void onResume() {
    	super.onResume();
    	// whichActivity is set again when a child screen returns, so receiverHandler resumes
    	// handling alarm signals here.
    	AppContext.whichActivity=CurrentActivity.Messagesoundlist;
    	AppContext.fromsubinterface(alarmimg);
    }
	
	@Override
    protected void onPause() {
    	super.onPause();
    }
	
	@Override
    protected void onDestroy() {
    	super.onDestroy();
    	// Releases any preview player still held from the last tap.
    	if (mediaPlayer != null) {
    		mediaPlayer.release();
    		mediaPlayer = null;
    	}
    }

	@Override
	public void receiverHandler(Intent intent) {
		// Signals that arrive while another screen is current are ignored.
		if(AppContext.whichActivity==CurrentActivity.Messagesoundlist){
			int signal=intent.getExtras().getInt("signal");
			// The four alarm kinds share one path; any other signal does nothing.
			switch (signal) 
	     	{
				case OperationType.POWERLOWARMING:
				case OperationType.ARMINFOTIP:
				case OperationType.TERMINALOFFLINEARM:
				case OperationType.GATEWAYOFFLINEARM:
					AppContext.setmessage(mhandler, 8888);
	         	 break;
			}
		}
	}
	
	@Override
	public void startsendData() {
		
	}
	
	/**
	 * Returning false from onError makes MediaPlayer go on to its completion callback, and none is
	 * set on these players.
	 */
	private final MediaPlayer.OnErrorListener beepListener = new MediaPlayer.OnErrorListener() {
	    @Override
		public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
	      switch(what) {
	        default:
		    return false;
		  }
		}
	};
	
	public void shareCreateMedia()
	{
		mediaPlayer = new MediaPlayer();

		// setmediaplay works on the mediaPlayer field, so it has to run after the new instance is
		// assigned.
		setmediaplay();
		// The stream type is set before any data source is loaded or prepared.
		mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
		mediaPlayer.setOnErrorListener(beepListener);

		if (audioManager == null) {
			audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		}

		// Volume follows the system stream's index as a share of its maximum, read again for every
		// new player. An index of 0 mutes the preview.
		final float volume = (float) audioManager.getStreamVolume(AudioManager.STREAM_SYSTEM)
				/ audioManager.getStreamMaxVolume(AudioManager.STREAM_SYSTEM);
		mediaPlayer.setVolume(volume, volume);
	}
	
	    //通过反射给MediaPlayer设置SubtitleController
	    public void setmediaplay(){
		 // On API 19 and newer, builds a SubtitleController by reflection and attaches it with
		 // setSubtitleAnchor. Any reflection failure is swallowed, and the player is then used
		 // without it.
		 if (Build.VERSION.SDK_INT >= 19){
	      try {
		   Class<?> cMediaTimeProvider = Class.forName( "android.media.MediaTimeProvider" );
	       Class<?> cSubtitleController = Class.forName( "android.media.SubtitleController" );
		   Class<?> iSubtitleControllerAnchor = Class.forName( "android.media.SubtitleController$Anchor" );
		   Class<?> iSubtitleControllerListener= Class.forName( "android.media.SubtitleController$Listener" );
		   Constructor<?> constructor = cSubtitleController.getConstructor(new Class[]{Context.class,cMediaTimeProvider,iSubtitleControllerListener});
		   Object subtitleInstance = constructor.newInstance(this,null,null);
		   // The controller's mHandler is replaced with a Handler on the calling thread, and field
		   // access is switched back off afterwards.
		   Field f = cSubtitleController.getDeclaredField("mHandler");
		   f.setAccessible(true);
	       try {
	    	   f.set(subtitleInstance, new Handler());
		    } catch (IllegalAccessException e) {e.printStackTrace();
		    } finally {f.setAccessible(false);}
		    Method setsubtitleanchor = mediaPlayer.getClass().getMethod("setSubtitleAnchor",cSubtitleController, iSubtitleControllerAnchor);
			   setsubtitleanchor.invoke(mediaPlayer, subtitleInstance, null);
	      } catch (Exception e) {}
		 }
		}
		
	/**
	 * Tries the default notification URI first and, only when that is null, the actual default for
	 * the notification type. uri can still end up null, and playmusic handles that case.
	 */
	private void getUri(){
		      uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
		      if(uri==null){
		    	  uri=RingtoneManager.getActualDefaultRingtoneUri(this, RingtoneManager.TYPE_NOTIFICATION);
		      }
	}
}
