package br.talnovik.chicabana.videos;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import br.talnovik.chicabana.R;
import br.talnovik.chicabana.mp3player.mp3player;
import br.talnovik.chicabana.util.ConnectionDetector;
import br.talnovik.chicabana.util.JSONParser;
import br.talnovik.chicabana.util.ServiceHandler;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VideosPlayLista extends ListActivity {

    // JSON Node names
    static final String TAG_ITEMS = "items";
    static final String TAG_IMG = "thumbnails";
    static final String TAG_TITULO = "title";
    static final String TAG_DESC = "description";
    static final String TAG_ID_VIDEO = "videoId";    
    static final String TAG_ID = "";
    static final String TAG_PAGINA = "nextPageToken";
    
	//Coloque uma browser key válida aqui!!!! NAO COMPARTILHE ESTA CHAVE!
	static String key = "YOUR_API_KEY";

    // Parser
    JSONParser jsonParser = new JSONParser();
    
    /**
     * Shared by both tasks and rebuilt before each request with the current page token.
     */
    private static String url;
    ConnectionDetector cd;
    JSONArray videos = null;
    VideosAdapter adapter;

    /**
     * An empty token requests the first page. Afterwards it holds the next-page token returned by
     * the API.
     */
    String pagina = "";
	String qtd = "10";
	String lista = "PL7khAzK6Gt55guPynV9JhavDvSlkBHYfk";
	String part = "snippet,id";
	String order = "date";

    ArrayList<HashMap<String, String>> videoLista;

    private ProgressBar bar;
    private ProgressBar barLista;
	private AsyncTask<String, String, String> vTask;
	ListView listview;
	TextView Info;
	private boolean loading = true;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.videoslista);
		
		cd = new ConnectionDetector(getApplicationContext());
		
	    // Look up the AdView as a resource and load a request.
	    AdView adView = (AdView) this.findViewById(R.id.adView);
	    AdRequest adRequest = new AdRequest.Builder()
	            .addTestDevice(AdRequest.DEVICE_ID_EMULATOR)
	            .build();
	    
	    // The ad stays hidden until it has loaded, so a failed request leaves no empty space.
	    adView.setVisibility(View.GONE);
	    adView.loadAd(adRequest);
	    adView.setAdListener(new AdListener() {	
	    	@Override
	    	public void onAdLoaded() {
	    	adView.setVisibility(View.VISIBLE);
	    	
	    	}
	    });
	    	

		videoLista = new ArrayList<HashMap<String, String>>();
		

		bar = (ProgressBar) findViewById(R.id.progressBar);
		barLista =  (ProgressBar) findViewById(R.id.progressBarLista);
		
		listview = (ListView) findViewById(android.R.id.list);
		listview.setOnScrollListener(new EndlessScrollListener());
		
		Info = (TextView) findViewById(R.id.InfoHome);
		
		// Tapping the info text retries the first load, but only when a connection is present.
		Info.setOnClickListener(new View.OnClickListener() {
	          @Override
	          public void onClick(View v) {
	        	  if (!cd.isConnectingToInternet()) {
	        		  Toast.makeText(VideosPlayLista.this, R.string.action_net, Toast.LENGTH_LONG).show();
	        	  } else {
		        	  bar.setVisibility(View.VISIBLE);
		        	  Info.setVisibility(View.GONE);
					  vTask = new LoadVideos().execute();
	        	  }
	          }
	        });
		
		bar.setVisibility(View.VISIBLE);
		
		// When offline, no request is made and only the info text is shown. LoadVideos runs later
		// from its click handler.
		if (!cd.isConnectingToInternet()) {
			bar.setVisibility(View.GONE);
			Info.setVisibility(View.VISIBLE);
		} else {
			vTask = new LoadVideos().execute();
		}
	}
	
	private void getSair(){
		
		AlertDialog.Builder dialog = new AlertDialog.Builder(VideosPlayLista.this);
		
	    dialog.setPositiveButton(R.string.txtSim, new DialogInterface.OnClickListener() {public void onClick(DialogInterface dialogInterface, int i){
	    if (mp3player.notif) {
	    	mp3player.mNotificationManager.cancelAll();
	    }
		
		if (mp3player.mediaPlayer.isPlaying()) {
			mp3player.mediaPlayer.stop();
			mp3player.mNotificationManager.cancelAll();
		}
		
		// The three ad counters in "config" are reset to 0 when the user confirms leaving this
		// screen.
		SharedPreferences pref = getSharedPreferences("config", MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		editor.putInt("adsrss", 0);
		editor.putInt("adsfotos", 0);
		editor.putInt("adsvd", 0);
		editor.commit();
	
		VideosPlayLista.this.finish();
		
	    }});
	    dialog.setNegativeButton(R.string.txtNao, new DialogInterface.OnClickListener() { public void onClick(DialogInterface dialog, int i){ }});
	    
	    dialog.setTitle(R.string.txtSair);
	   
	    dialog.show();
	    
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)  {
	    // Back is consumed here and routed to a confirmation dialog instead of closing the screen
	    // directly.
	    if (keyCode == KeyEvent.KEYCODE_BACK) {
	    	getSair();
	    	
	    	return true;
	    } else {
	        return super.onKeyDown(keyCode, event);
	    }

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (vTask != null) {
			vTask.cancel(true);
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		// A load that onStop cancelled starts again, so its progress bar does not stay up for good.
		if (vTask != null && vTask.isCancelled()) {
			vTask = vTask instanceof LoadVideos ? new LoadVideos().execute() : new loadMaisVideos().execute();
		}
	}

	@Override
	public void onStop() {
		// A cancelled AsyncTask skips onPostExecute, so the progress bar and list are not updated
		// for that request until onStart runs it again. A finished task is left as it is.
		if (vTask != null && vTask.getStatus() != AsyncTask.Status.FINISHED) {
			vTask.cancel(true);
		}
		super.onStop();
	}
	
	// Background Async Task to load the next page of videos by making HTTP Request
	private class loadMaisVideos extends AsyncTask<String, String, String> {

		/**
		 * Before starting background thread show the list progress bar
		 * */
		@Override
		protected void onPreExecute() {

			barLista.setVisibility(View.VISIBLE);
			
		}

		/**
		 * getting videos JSON
		 * */
		protected String doInBackground(String... args) {
	        // Creating service handler class instance
	        ServiceHandler sh = new ServiceHandler();

	        // Making a request to url and getting response
	        url =  "https://www.googleapis.com/youtube/v3/playlistItems?part="+ part + "&playlistId=" + lista +"&maxResults=" + qtd + "&pageToken=" + pagina + "&key=" + key; 
	        
	        String jsonStr = sh.makeServiceCall(url, 1);


	        // An empty token means the previous response had no next page, so this response is
	        // dropped and loading stays true. The scroll listener then never starts another
	        // request.
	        if (pagina.equals("")){
	        	jsonStr = null;
				loading = true;
	        }

	        if (jsonStr != null) {
	            try {
					JSONObject jsonObj = new JSONObject(jsonStr);

	                // Getting JSON Array node
	                videos = jsonObj.getJSONArray(TAG_ITEMS);
					
					// Each item must contain snippet.thumbnails.medium.url,
					// snippet.resourceId.videoId, title and description. Any missing key throws
					// JSONException, which abandons the remaining items, but rows already added
					// stay in videoLista.
					for (int i = 0; i < videos.length(); i++) {
						JSONObject item = videos.getJSONObject(i);
			                		
						JSONObject snippet = item.getJSONObject("snippet");
				        JSONObject thumbnails = snippet.getJSONObject("thumbnails");
				        JSONObject medium = thumbnails.getJSONObject("medium");
				        JSONObject resourceId = snippet.getJSONObject("resourceId");

						String videoId = resourceId.getString(TAG_ID_VIDEO);
						String imageurl = medium.getString("url");
						String title = snippet.getString(TAG_TITULO); 
						String desc = snippet.getString(TAG_DESC);

		                // The token is read once per item, but from the top-level object, so every
		                // row gets the same value. After the loop, pagina holds the token for the
		                // following page, or "" when the response has none, which ends paging.
		                try {
		                	pagina = jsonObj.getString(TAG_PAGINA);
		                } catch (JSONException e1) {
		                	pagina = "";
		                }

		                // adding each child node to HashMap key => value

		                HashMap<String, String> video = new HashMap<String, String>();
						video.put(TAG_ID, imageurl);
		                video.put(TAG_TITULO, title);
		                video.put(TAG_IMG, imageurl);
		                video.put(TAG_ID_VIDEO, videoId);
		                video.put(TAG_DESC, desc);
		                video.put(TAG_PAGINA, pagina);

		                // adding the video to the list
						videoLista.add(video);

					}
	            } catch (JSONException e) {
	                e.printStackTrace();
	            }

	        }

			return null;
		}


		/**
		 * After completing background task
		 * **/
		protected void onPostExecute(String file_url) {

			// hide the progress bar and rebind the list, keeping the scroll position
			runOnUiThread(new Runnable() {
				public void run() {

					barLista.setVisibility(View.GONE);	
					
					// Setting a new adapter moves the list back to the top. The old first visible
					// position is read first so it can be restored, shifted one row down.
					int currentPosition = listview.getFirstVisiblePosition();
					listview = (ListView) findViewById(android.R.id.list);
					adapter = new VideosAdapter(VideosPlayLista.this, videoLista);
	
					listview.setAdapter(adapter);
					 listview.setSelectionFromTop(currentPosition+1, 0);
				}
			});		
			
		}

	}

	
	class LoadVideos extends AsyncTask<String, String, String> {

	    @Override
    	protected void onPreExecute() {
    		
        	super.onPreExecute();
        	
		}
    	
	    @Override
	    protected String doInBackground(String... args) {
	        // Creating service handler class instance
	        ServiceHandler sh = new ServiceHandler();

	        // Making a request to url and getting response
	        url =  "https://www.googleapis.com/youtube/v3/playlistItems?part="+ part + "&playlistId=" + lista +"&maxResults=" + qtd + "&pageToken=" + pagina + "&key=" + key; 
	        
	        String jsonStr = sh.makeServiceCall(url, 1);

	        if (jsonStr != null) {
	            try {
					JSONObject jsonObj = new JSONObject(jsonStr);

	                // Getting JSON Array node
	                videos = jsonObj.getJSONArray(TAG_ITEMS);
					
					// The item layout is the same as in loadMaisVideos: a missing key stops the
					// loop, and earlier rows are kept.
					for (int i = 0; i < videos.length(); i++) {
						JSONObject item = videos.getJSONObject(i);
			                		
						JSONObject snippet = item.getJSONObject("snippet");
				        JSONObject thumbnails = snippet.getJSONObject("thumbnails");
				        JSONObject medium = thumbnails.getJSONObject("medium");
				        JSONObject resourceId = snippet.getJSONObject("resourceId");

						String videoId = resourceId.getString(TAG_ID_VIDEO);
						String imageurl = medium.getString("url");
						String title = snippet.getString(TAG_TITULO); 
						String desc = snippet.getString(TAG_DESC);

		                try {
		                	pagina = jsonObj.getString(TAG_PAGINA);
		                } catch (JSONException e1) {
		                	pagina = "";
		                }

		                // adding each child node to HashMap key => value

		                HashMap<String, String> video = new HashMap<String, String>();
		                video.put(TAG_TITULO, title);
		                video.put(TAG_IMG, imageurl);
		                video.put(TAG_ID_VIDEO, videoId);
		                video.put(TAG_DESC, desc);
		                video.put(TAG_PAGINA, pagina);

		                // adding the video to the list
						videoLista.add(video);


					}
	            } catch (JSONException e) {
	                e.printStackTrace();
	            }

	        }

			return null;
		}

		/**
		 * After completing background task
		 * **/
		protected void onPostExecute(String file_url) {
			
			bar.setVisibility(View.GONE);
			// Nothing could be loaded: the info text shows, and tapping it retries.
			if (videoLista.isEmpty()) {
				Info.setVisibility(View.VISIBLE);
			}
			
			// updating UI from Background Thread
			runOnUiThread(new Runnable() {
				public void run() {
				    listview = (ListView) findViewById(android.R.id.list);
					adapter = new VideosAdapter(VideosPlayLista.this, videoLista);
					listview.setAdapter(adapter);
					ListView lv = getListView();

					lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						
							@Override
							public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						
							// The values sent to the player are read from the row's TextViews, not
							// from videoLista. They therefore depend on VideosAdapter filling
							// these three views.
							TextView titulovideo = (TextView) view.findViewById(R.id.userVideoTitleTextView);
							String titulo = titulovideo.getText().toString();

							TextView descvideo = (TextView) view.findViewById(R.id.userVideoDescTextView);
							String descri = descvideo.getText().toString();

							TextView idvideo = (TextView) view.findViewById(R.id.userVideoIdTextView);
							String videoid = idvideo.getText().toString();
						
						Intent intent = new Intent(getApplicationContext(),PlayerYouTube.class);
						intent.putExtra("video_id", videoid);
						intent.putExtra("video_desc", descri);
						intent.putExtra("video_title", titulo);
						// NO_HISTORY keeps the player out of the back stack once the user leaves
						// it.
						intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
						startActivity(intent);

						// Playback from mp3player is stopped so the video and the audio player do
						// not play at the same time.
						if (mp3player.notif) {
							mp3player.mNotificationManager.cancelAll();
						}

						if (mp3player.mediaPlayer.isPlaying()) {
							mp3player.mediaPlayer.stop();
							mp3player.mNotificationManager.cancelAll();
						} 
						
						}});	
					}
			});	
	
		}
		
	}
	

	public class EndlessScrollListener implements AbsListView.OnScrollListener {
	    // The minimum amount of items to have below your current scroll position
	    // before loading more.
	    private int visibleThreshold = 1;
	    // The current offset index of data you have loaded
	    private int currentPage = 0;
	    // The total number of items in the dataset after the last load
	    private int previousTotal = 0;

	    public EndlessScrollListener() {
	    }
	    public EndlessScrollListener(int visibleThreshold) {
	        this.visibleThreshold = visibleThreshold;
	    }

	    @Override
	    public void onScroll(AbsListView view, int firstVisibleItem,
	            int visibleItemCount, int totalItemCount) {
	    	
	        // If it’s still loading, we check to see if the dataset count has
	        // changed, if so we conclude it has finished loading and update the current page number and total item count.
	        if (loading && (totalItemCount > previousTotal)) {
	        	loading = false;
	            previousTotal = totalItemCount;
	            currentPage++;
	        }
	        // Example: with 10 rows, 5 visible and the first visible at 4, 10-5=5 <= 4+1, so the
	        // next page is requested. Setting loading right away blocks repeat requests from
	        // further scroll events until the list grows again.
	        if (!loading && (totalItemCount - visibleItemCount) <= (firstVisibleItem + visibleThreshold) && !pagina.equals("")) {
				// Reusing vTask lets onStop and onDestroy cancel whichever task started last.
				vTask = new loadMaisVideos().execute();
	            loading = true;
	        }
	        
	    }

	    @Override
	    public void onScrollStateChanged(AbsListView view, int scrollState) {
	    }
	}

}
