/*
 * Shows a feed of photo and video posts in a RecyclerView and caches the parsed feed in shared
 * preferences. onCreateView compares the cached stamp with the current time. If the year, month,
 * day and hour match, getSessionFeed rebuilds the list from the cached Gson JSON. Otherwise it
 * starts getDataDefault, which downloads JSON with OkHttp on a background thread, parses it in
 * onPostExecute, writes the list and a new stamp back to the cache, and binds the adapter. The
 * progress dialog is created first, shown only while a download runs, and dismissed at the end of
 * parsing and again in onDestroyView.
 */
package com.velrano.wmapp.fragment;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.velrano.wmapp.Model.FeedModel;
import com.velrano.wmapp.R;
import com.velrano.wmapp.adapter.FeedFacebookAdapter;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;

import org.json.JSONException;
import org.json.JSONObject;

public class FeedFacebookFragment extends Fragment {
    private View view;
    /**
     * The list the adapter shows. The cache path replaces it with the deserialized list, and the
     * download path appends parsed posts to it before it is serialized back into the cache.
     */
    private List<FeedModel> dataList = new ArrayList<>();
    private ProgressDialog progressDialog;
    /**
     * Set only when a download was started. It stays null when the cached feed was used, which is
     * why onDestroyView checks it.
     */
    private AsyncTask<Void, Void, String> task;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        view = inflater.inflate(
                R.layout.fragment_feed_facebook, container, false);

        // New Dialog
        progressDialog = new ProgressDialog(getContext());
        progressDialog.setMessage("Loading....");
        progressDialog.setCancelable(false);

        // Read the cached feed values: shown when saved within the current hour, else fetched
        try{
            // Mode 0 is Context.MODE_PRIVATE, so this reads the same "WMApp" file that
            // onPostExecute writes.
            SharedPreferences sp = getActivity().getSharedPreferences("WMApp",0);
            String sessionTime = sp.getString("session_time","");
            String lastList = sp.getString("data_list","");
            // The stamp has the form yyyyMMddHHmmss, so its first 10 characters run from the year
            // to the hour. A feed saved at minute 59 is refetched one minute later. A missing
            // stamp reads as "", which cannot start with a 10-character prefix, so the first run
            // always downloads.
            if (sessionTime.startsWith(getCurrentDateString().substring(0, 10))) {
                getSessionFeed(lastList);
            } else {
                // Keeping the task lets onDestroyView cancel it. If anything in this block throws,
                // neither the cached list nor a download is shown.
                task = new getDataDefault().execute();
            }
        }catch(Exception e){

        }
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // A page that is gone takes no download result; its loading dialog closes with it.
        if (task != null) {
            // Passing false lets the running request finish, but AsyncTask then calls onCancelled
            // instead of onPostExecute, so the result never touches a detached view.
            task.cancel(false);
        }
        // The dialog is built in onCreateView before any branch is taken, so it exists here even
        // when no download ran.
        progressDialog.dismiss();
    }

    private void getSessionFeed(String lastList) {
        // The cached string was written in the same commit as the stamp, so a matching stamp
        // implies a stored list.
        dataList = convertStringJsonToListData(lastList);
        FeedFacebookAdapter feedFacebookAdapter = new FeedFacebookAdapter(
                getActivity(), dataList);
        RecyclerView feedList = view
                .findViewById(R.id.feed_list);
        feedList.setAdapter(feedFacebookAdapter);
        feedList.setLayoutManager(new LinearLayoutManager(getActivity()));
        feedList.setHasFixedSize(true);
    }

    /**
     * The cache writer and the freshness check both use this one local-time format, so their
     * prefixes compare field by field.
     */
    private String getCurrentDateString() {
        Calendar c = Calendar.getInstance();
        SimpleDateFormat df = new SimpleDateFormat("yyyyMMddHHmmss");
        return df.format(c.getTime());
    }

    /**
     * Runs one GET off the UI thread and returns the body text, or "" on an I/O failure.
     * onPostExecute runs back on the UI thread and uses the fragment's view, dialog and list.
     */
    public class getDataDefault extends AsyncTask<Void, Void, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog.show();
        }

        @Override
        protected String doInBackground(Void... params) {
            // Connect, read and write each time out after 30 seconds. A timeout surfaces as an
            // IOException below.
            OkHttpClient client = new OkHttpClient()
                    .newBuilder()
                    .connectTimeout(30, TimeUnit.SECONDS)
                    .readTimeout(30, TimeUnit.SECONDS)
                    .writeTimeout(30, TimeUnit.SECONDS)
                    .build();

            Request request = new Request.Builder()
                    .url("http://www.appserver.example/app/Feed/getFeed.php")
                    .build();
            try {
                okhttp3.Response response = client.newCall(request).execute();
                // OkHttp does not throw on an HTTP error status, so an error page's body is passed
                // on to the JSON parser as well.
                return response.body().string();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // An empty result makes new JSONObject("") throw. Nothing is parsed, cached or bound,
            // and only the dialog is dismissed.
            return "";
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            try {
                // The expected shape is a root object with a "data" array. Any required key that
                // is missing throws a JSONException, which ends the whole loop. The cache write
                // and the list binding are then skipped, even for posts that were already parsed.
                JSONObject jsonRoot = new JSONObject(result);

                for (int i = 0; i < jsonRoot.getJSONArray("data").length(); i++) {
                    FeedModel model = new FeedModel();
                    JSONObject node = jsonRoot.getJSONArray("data")
                            .getJSONObject(i);
                    // Only "photo" and "video" entries become models. Entries of any other type
                    // are skipped.
                    if (node.getString("type").equals("photo")) {
                        model.setTime(node.getString("created_time"));
                        // A photo without a "message" key gets an empty message instead of failing
                        // the whole parse.
                        try{
                            model.setMessage(node
                                .getString("message"));
                        }catch(Exception e){
                            model.setMessage("");
                        }

                        model.setType(node
                                .getString("type"));
                        // The first attachment's type decides the shape. A non-album photo has one
                        // image, and an album lists its images under "subattachments".
                        if (!node.getJSONObject("attachments")
                                .getJSONArray("data")
                                .getJSONObject(0).getString("type")
                                .equals("album")) {

                            // getString returns the nested "media" object as JSON text, and it is
                            // parsed again here to reach image.src.
                            JSONObject mediaJSON = new JSONObject(
                                    node.getJSONObject("attachments")
                                            .getJSONArray("data")
                                            .getJSONObject(0)
                                            .getString("media"));

                            String imageUrl = mediaJSON
                                    .getJSONObject("image").getString("src");
                            model.setLink(node
                                    .getJSONObject("attachments")
                                    .getJSONArray("data")
                                    .getJSONObject(0).getString("url"));
                            Log.d("gdgdsg",model.getLink());
                            List<String> list = new ArrayList<>();
                            list.add(imageUrl);
                            model.setFileList(list);
                        } else {
                            List<String> list = new ArrayList<>();
                            model.setLink(node
                                    .getJSONObject("attachments")
                                    .getJSONArray("data")
                                    .getJSONObject(0).getString("url"));
                            Log.d("gdgdsg",model.getLink());
                            // Each sub-attachment adds its image.src in array order, so an album
                            // with three sub-attachments yields a file list of three URLs.
                            for (int j = 0; j < node
                                    .getJSONObject("attachments")
                                    .getJSONArray("data")
                                    .getJSONObject(0)
                                    .getJSONObject("subattachments")
                                    .getJSONArray("data").length(); j++) {
                                JSONObject mediaJSON = new JSONObject(
                                        node.getJSONObject("attachments")
                                                .getJSONArray("data")
                                                .getJSONObject(0)
                                                .getJSONObject("subattachments")
                                                .getJSONArray("data")
                                                .getJSONObject(j)
                                                .getString("media"));

                                // URL Image
                                String imageUrl = mediaJSON
                                        .getJSONObject("image").getString(
                                                "src");
                                Log.d("aaaaccimage",i+" "+mediaJSON
                                        .getJSONObject("image").getString(
                                                "src"));
                                // Add to List
                                list.add(imageUrl);
                            }
                            model.setFileList(list);
                        }

                        dataList.add(model);
                    } else if (node.getString("type").equals("video")) {
                        model.setTime(node.getString("created_time"));

                        // Message
                        model.setMessage(node.optString("message"));

                        // Link
                        model.setLink(node.getString("link"));

                        // Type
                        model.setType(node.getString("type"));

                        // List video
                        List<String> list = new ArrayList<>();

                        // Source Video
                        list.add(node.getString("source"));

                        // Set file list
                        model.setFileList(list);

                        // Add model to DataList
                        dataList.add(model);

                    }
                }
                // Cache the feed and the time it was loaded
                SharedPreferences.Editor editor =
                        getActivity().getSharedPreferences("WMApp", Context.MODE_PRIVATE).edit();
                // The whole list is stored as Gson JSON, the same form convertStringJsonToListData
                // reads back on the cached path.
                editor.putString("data_list", convertListToStringJson(dataList));
                editor.putString("session_time",getCurrentDateString());
                // commit writes synchronously, so the stamp and the list land together before the
                // list is bound.
                editor.commit();

                // Show dataList in the list

                FeedFacebookAdapter feedFacebookAdapter = new FeedFacebookAdapter(
                        getActivity(), dataList);
                RecyclerView feedList = view
                        .findViewById(R.id.feed_list);
                feedList.setAdapter(feedFacebookAdapter);
                feedList.setLayoutManager(new LinearLayoutManager(getActivity()));
                feedList.setHasFixedSize(true);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // The dialog is dismissed whether parsing succeeded or threw a JSONException.
            progressDialog.dismiss();
        }

    }

    /**
     * The TypeToken keeps the element type, so Gson builds FeedModel objects rather than generic
     * maps.
     */
    public static List<FeedModel> convertStringJsonToListData(String json) {
        Gson gson = new Gson();
        return gson.fromJson(
                json, new TypeToken<List<FeedModel>>(){}.getType());
    }

    public static String convertListToStringJson(List<FeedModel> list) {
        Gson gson = new Gson();
        return gson.toJson(list);
    }
}
