package br.talnovik.chicabana.videos;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

import br.talnovik.chicabana.R;

/**
 * One row a video: thumbnail, title, description and id. The click handler of VideosPlayLista reads the
 * three TextViews back.
 */
public class VideosAdapter extends BaseAdapter {

    private final Activity activity;
    private final ArrayList<HashMap<String, String>> data;

    public VideosAdapter(Activity activity, ArrayList<HashMap<String, String>> data) {
        this.activity = activity;
        // VideosPlayLista adds the next page to its list off the UI thread and then sets a new adapter:
        // a copy keeps this adapter's rows unchanged while the list still shows it.
        this.data = new ArrayList<HashMap<String, String>>(data);
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public Object getItem(int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View vi = convertView;
        if (vi == null) {
            vi = LayoutInflater.from(activity).inflate(R.layout.videos_item, parent, false);
        }
        HashMap<String, String> video = data.get(position);
        ((TextView) vi.findViewById(R.id.userVideoTitleTextView)).setText(video.get(VideosPlayLista.TAG_TITULO));
        ((TextView) vi.findViewById(R.id.userVideoDescTextView)).setText(video.get(VideosPlayLista.TAG_DESC));
        ((TextView) vi.findViewById(R.id.userVideoIdTextView)).setText(video.get(VideosPlayLista.TAG_ID_VIDEO));
        ImageView thumb = (ImageView) vi.findViewById(R.id.userVideoThumbImageView);
        thumb.setImageDrawable(null);
        thumb.setTag(video.get(VideosPlayLista.TAG_IMG));
        new CarregaImagem(thumb).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, video.get(VideosPlayLista.TAG_IMG));
        return vi;
    }

    /**
     * Fetches a thumbnail off the UI thread and shows it if its row still shows the same video.
     */
    private static class CarregaImagem extends AsyncTask<String, Void, Bitmap> {
        private final ImageView imagem;
        private String url;

        CarregaImagem(ImageView imagem) {
            this.imagem = imagem;
        }

        @Override
        protected Bitmap doInBackground(String... urls) {
            url = urls[0];
            try {
                InputStream input = new URL(url).openStream();
                try {
                    return BitmapFactory.decodeStream(input);
                } finally {
                    input.close();
                }
            } catch (IOException e) {
                return null;
            }
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            if (url.equals(imagem.getTag())) {
                imagem.setImageBitmap(bitmap);
            }
        }
    }
}
