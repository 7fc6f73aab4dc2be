/*
 * Builds and shows a list of Instagram users drawn from three fetched sources: users who liked the
 * account's media, followers, and followed accounts. onCreate reads stored settings, then starts
 * Instagram auth, billing, an interstitial ad and a 500 ms poll timer. Each poll tick runs on the
 * UI thread and starts at most one background fetch at a time, in a fixed order. Once all three
 * loaded flags are set, it posts loadedCode to the handler, which calls refreshFollowers to build,
 * reorder, persist and display resultList. Purchases raise the visible-row count and restart the
 * whole fetch cycle.
 */
package com.meltalin.instaview;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.format.Time;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.facebook.FacebookSdk;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.inmobi.ads.InMobiAdRequestStatus;
import com.inmobi.ads.InMobiInterstitial;
import com.meltalin.instaview.billing.IabHelper;
import com.meltalin.instaview.billing.IabResult;
import com.meltalin.instaview.billing.Inventory;
import com.meltalin.instaview.billing.Purchase;
import com.squareup.picasso.Picasso;
import com.startapp.android.publish.banner.Banner;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

public class ListViewer extends Activity implements View.OnClickListener {
    /**
     * Created in initInInstagram; its auth listener and the already-authorized check both hand the
     * activity's handler to authorize.
     */
    private InstagramApp instagramApp;
    private static String appId = "YOUR_FACEBOOK_APP_ID";
    private String[] permissions = { "publish_stream" };
    private boolean busy=false;
    private  boolean ready = true;

    private Context context;
    private static int startCode = 1;
    /**
     * Read from the "profilepic" preference with "not" as the default, and passed straight to
     * Picasso.
     */
    String profilePicUrl;
    String followsCount;
    String followByCount;
    /**
     * The three source lists share one entry shape: a map with "profile_picture" and "username"
     * keys. Worker threads clear and refill them, and refreshFollowers reads them and removes
     * entries it picks at random.
     */
    private ArrayList<HashMap<String, String>> followsList = new ArrayList<HashMap<String, String>>();
    private ArrayList<HashMap<String, String>> followByList = new ArrayList<HashMap<String, String>>();
    private ArrayList<HashMap<String, String>> allMediaList = new ArrayList<HashMap<String, String>>();

    /**
     * Message codes for the handler. Only loadedCode triggers a list rebuild; the three failure
     * codes all take the handler's else branch and show the same network toast.
     */
    private int loadedCode = 5;
    private int allMediaFailedCode = 2;
    private int followByFailedCode = 3;
    private int followsFailedCode = 4;
    String userName;
    /**
     * Endpoint URLs read from preferences in onCreate and used by the fetch methods; they must be
     * set before the poll timer starts.
     */
    String followsUrl;
    String followByUrl;
    String allMediaUrl;
    String accessToken;
    /**
     * Each flag is set only by its worker thread after a full parse, and cleared by
     * restartLoading. The poll treats a false flag as "fetch this list next".
     */
    boolean followsLoaded = false;
    boolean followByLoaded = false;
    boolean allMediaLoaded = false;
    /**
     * While true, the poll starts no fetches; set once all lists are loaded or the token is found
     * invalid, and cleared by restartLoading.
     */
    boolean stopped= false;
    // set while a list is being fetched, so the poll starts no second fetch beside it
    volatile boolean fetching = false;
    /**
     * Advances only while not stopped; a fetch may start only when tick is a multiple of 6, so at
     * most one attempt every 3 seconds at the 500 ms period.
     */
    int tick=0;

    private HashMap<String, String> cache = new HashMap<String, String>();
    LinearLayout coinButton;
    LinearLayout shareButton;
    LinearLayout buyButton;
    ImageView iconPopup;
    ImageView profilePicture;
    ListView listView;
    ProgressDialog progressDialog;
    SharedPreferences prefs;
    IabHelper billingHelper;
    InstagramApi api=new InstagramApi();
    /**
     * Number of rows the user may open, kept as a string because it is stored under the "CodeTag"
     * preference; parsed with Integer.parseInt wherever it is compared.
     */
    String maxFollows="5";
    /**
     * Stops the random fill in refreshFollowers once this many entries have been added; raised by
     * unlockTier and not persisted.
     */
    int limit=20;
    boolean adsRemoved=false;
    String billingKey="YOUR_BASE64_ENCODED_PUBLIC_KEY";
    InMobiInterstitial interstitialAd;
    // counts poll ticks to space out interstitial ads
    int adTicks=0;
    /**
     * Daemon timer started in initInterstitialAd and cancelled in onDestroy so no ticks arrive
     * after the activity is gone.
     */
    Timer pollTimer;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.display_screen);

        coinButton = findViewById(R.id.coin_);
        shareButton = findViewById(R.id.share);
        buyButton = findViewById(R.id.buy);
        iconPopup = findViewById(R.id.icon_popup);
        profilePicture = findViewById(R.id.profile_picture);
        listView=findViewById(R.id.lstfollows) ;
        context=this;

        coinButton.setOnClickListener(this);
        shareButton.setOnClickListener(this);
        buyButton.setOnClickListener(this);
        iconPopup.setOnClickListener(this);

        // All persisted settings live in one private preferences file: profile picture, counts,
        // username, the three endpoint URLs, the row tier, the ad flag, the token and the last
        // refresh time.
        prefs=this.getSharedPreferences("MyPREFERENCES", Context.MODE_PRIVATE);
        profilePicUrl=prefs.getString("profilepic","not");
        Picasso.with(this)
                .load(profilePicUrl)
                .into(profilePicture);

        followsCount=prefs.getString("follows", "not");
        followByCount=prefs.getString("followby", "");
        userName=prefs.getString("username","");
        followsUrl=prefs.getString("followsurl", "");
        followByUrl=prefs.getString("followbyurl","");
        allMediaUrl=prefs.getString("allmediaurl", "");
        // Restores a purchased row tier; falls back to 5 rows when nothing was bought.
        maxFollows=prefs.getString("CodeTag", "5");
        adsRemoved = prefs.getBoolean("removeAD", false);
        // The ad flag is applied before any ad is created, so a returning buyer never sees the
        // banner.
        if (adsRemoved)
            hideBanner();
        accessToken=prefs.getString("access_token", "");
        // Billing must be set up here because onActivityResult calls billingHelper without a null
        // check.
        initInInstagram();
        initBilling();
        initInterstitialAd();
    }
    /**
     * Besides loading the first interstitial, this also starts the poll timer, so the whole fetch
     * cycle begins here. The listener callbacks only log; showing and reloading the ad is handled
     * by PollTask.
     */
    private void initInterstitialAd(){
        interstitialAd = new InMobiInterstitial(this, 0L /* InMobi placement id */, new InMobiInterstitial.InterstitialAdListener() {
            @Override
            public void onAdRewardActionCompleted(InMobiInterstitial interstitial, Map map) {
                Log.d("inmobb", "1");
            }

            @Override
            public void onAdDisplayed(InMobiInterstitial interstitial) {
                Log.d("inmobb", "2");
            }

            @Override
            public void onAdDismissed(InMobiInterstitial interstitial) {
                Log.d("inmobb", "3");
            }

            @Override
            public void onAdInteraction(InMobiInterstitial interstitial, Map map) {
                Log.d("inmobb", "r");
            }

            @Override
            public void onAdLoadSucceeded(InMobiInterstitial interstitial) {
                Log.d("inmobb", "5");
            }

            @Override
            public void onAdLoadFailed(InMobiInterstitial interstitial, InMobiAdRequestStatus status) {
                // A failed load is only logged; PollTask calls load again on its next ad tick when
                // isReady is false.
                Log.w("inmobb", "Unable to load interstitial ad (error message: " + status.getMessage() + ")");
            }

            @Override
            public void onUserLeftApplication(InMobiInterstitial interstitial) {
                Log.d("inmobb", "7");
            }
        });
        interstitialAd.load();
        Log.d("SHOW", "init inmob");
        // The timer thread is a daemon so it does not keep the process alive. The first run comes
        // after 500 ms and the next ones every 500 ms.
        pollTimer = new Timer(true);
        pollTimer.schedule(new PollTask(), 500L, 500L);
    }
    /**
     * Registers an auth listener that authorizes on success and toasts the error on failure. If a
     * session is already authorized, it authorizes immediately without waiting for the listener.
     */
    private void initInInstagram(){
        instagramApp = new InstagramApp(this, "YOUR_INSTAGRAM_CLIENT_ID",
                "YOUR_INSTAGRAM_CLIENT_SECRET",
                "http://ww.red.com");

        instagramApp.setAuthListener(new InstagramApp.AuthListener() {
            @Override
            public void onSuccess() {
                instagramApp.authorize(handler);
            }

            @Override
            public void onFail(String error) {
                Toast.makeText(ListViewer.this, error, Toast.LENGTH_SHORT).show();
            }
        });

        if (instagramApp.isAuthorized()) {
            instagramApp.authorize(handler);
        }
    }

    /**
     * Rebuilds resultList in three phases. First it restores the usernames saved on the last run,
     * looking each one up in the likers, then followers, then follows. Next it fills up at random
     * until limit entries were added. Finally it reorders by elapsed time, saves the new order and
     * binds the adapter. Entries are matched and deduplicated only by the "username" value.
     */
    private void refreshFollowers(){

        boolean used=false;
        System.out.println("followbyinfo HERE");
        resultList.clear();
        SharedPreferences prefsIcons=this.getSharedPreferences("name_icons_list", Context.MODE_PRIVATE);
        // Saved names sit under keys "0", "1", …, and the scan stops at the first missing key, so
        // i ends as the count of saved entries.
        int i=0;
        while (true){
            String name=prefsIcons.getString(Integer.toString(i),"null");
            if (name.equals("null")){break;}
            i++;
        }

        HashMap<String,String> foundUser;

        //first restore the users shown last time, then fill up randomly

        int c=0;
        int added=0;
        // The 2000 bound keeps the loop finite. Random picks that hit a duplicate, or a state
        // where all three lists are empty, add nothing but still use up an iteration.
        for(int h=0;h<2000;h++) {
            // The first i iterations restore saved names in their saved order, one name per
            // iteration, with c as the saved index.
            if (c < i) {
                used=false;
                for (int j = 0; j < allMediaList.size(); j++) {
                    foundUser = allMediaList.get(j);
                    // The first liker whose username matches and is not already in resultList is
                    // taken. used stops the followers and follows searches for this name.
                    if (foundUser.get("username").equals(prefsIcons.getString(Integer.toString(c), "null"))) {
                        int l = 0;// index for checking duplicates
                        boolean alreadyListed = false;
                        while (l < resultList.size()) {

                            HashMap<String, String> comparedUser = resultList.get(l);
                            if (foundUser.get("username").equals(comparedUser.get("username"))) {
                                alreadyListed = true;
                                break;
                            }
                            l++;
                        }
                        if (!(alreadyListed)) {
                            resultList.add(allMediaList.get(j));
                            added++;
                            used=true;
                            break;
                        }

                    }

                }
                // Reached only when the name was not found among likers, so a user present in
                // several lists is always taken from the first list that has them.
                if (!(used)){
                    //search for the user in the array
                    for (int j = 0; j < followByList.size(); j++) {
                        foundUser = followByList.get(j);
                        if (foundUser.get("username").equals(prefsIcons.getString(Integer.toString(c), "null"))) {
                            int l = 0;// index for checking duplicates
                            boolean alreadyListed = false;
                            while (l < resultList.size()) {

                                HashMap<String, String> comparedUser = resultList.get(l);
                                if (foundUser.get("username").equals(comparedUser.get("username"))) {
                                    alreadyListed = true;
                                    break;
                                }
                                l++;
                            }
                            if (!(alreadyListed)) {

                                resultList.add(followByList.get(j));
                                added++;
                                used=true;
                                break;
                            }

                        }

                    }
                }
                if (!(used)){
                    //search for the user in the array
                    for (int j = 0; j < followsList.size(); j++) {
                        foundUser = followsList.get(j);
                        if (foundUser.get("username").equals(prefsIcons.getString(Integer.toString(c), "null"))) {
                            int l = 0;// index for checking duplicates
                            boolean alreadyListed = false;
                            while (l < resultList.size()) {

                                HashMap<String, String> comparedUser = resultList.get(l);
                                if (foundUser.get("username").equals(comparedUser.get("username"))) {
                                    alreadyListed = true;
                                    break;
                                }
                                l++;
                            }
                            if (!(alreadyListed)) {

                                    resultList.add(followsList.get(j));
                                    added++;

                                break;
                            }

                        }
                    }
                }
                // c advances even when the name was found nowhere, so a saved user missing from
                // all current lists simply drops out.
                c++;
            }else {

                // The limit is checked only in the fill phase, so restored entries count toward
                // added but are never cut. For example, with 25 restored names and limit 20, the
                // first fill iteration sees 25 ≥ 20 and stops at once.
                if (added>=limit) {
                    break;
                }
                Random r = new Random();
                // i1 in 0–9999 picks the source: below 5000 likers (about 50%), 5000–8499
                // followers (35%), the rest follows (15%). An empty list passes the pick on to the
                // next else-if; for instance, i1 = 3000 with no likers tries followers.
                int i1 = r.nextInt(10000);
                if (i1<5000&&allMediaList.size()>0) {
                    // Reduces i1 to a valid index by repeated subtraction, which equals i1 mod
                    // size. For example, with size 7 and i1 = 4321, it ends at 2.
                    while (i1>=allMediaList.size()){
                        i1=i1-allMediaList.size();
                    }
                    int l = 0;// index for checking duplicates
                    boolean alreadyListed = false;
                    while (l < resultList.size()) {
                        foundUser = allMediaList.get(i1);
                        HashMap<String, String> comparedUser = resultList.get(l);
                        if (foundUser.get("username").equals(comparedUser.get("username"))) {
                            alreadyListed = true;
                            break;
                        }
                        l++;
                    }
                    if (!alreadyListed){
                        resultList.add(allMediaList.get(i1));
                        // A picked entry is removed from its source so later draws cannot return
                        // it again. A duplicate by username stays in place and only uses up the
                        // iteration.
                        allMediaList.remove(i1);
                        added++;
                    }
                }else if (i1<8500&&followByList.size()>0){
                    while (i1>=followByList.size()){
                        i1=i1-followByList.size();
                    }
                    int l = 0;// index for checking duplicates
                    boolean alreadyListed = false;
                    while (l < resultList.size()) {
                        foundUser = followByList.get(i1);
                        HashMap<String, String> comparedUser = resultList.get(l);
                        if (foundUser.get("username").equals(comparedUser.get("username"))) {
                            alreadyListed = true;
                            break;
                        }
                        l++;
                    }
                    if (!alreadyListed){
                        resultList.add(followByList.get(i1));
                        followByList.remove(i1);
                        added++;
                    }
                }else if (followsList.size()>0){
                    while (i1>=followsList.size()){
                        i1=i1-followsList.size();
                    }
                    int l = 0;// index for checking duplicates
                    boolean alreadyListed = false;
                    while (l < resultList.size()) {
                        foundUser = followsList.get(i1);
                        HashMap<String, String> comparedUser = resultList.get(l);
                        if (foundUser.get("username").equals(comparedUser.get("username"))) {
                            alreadyListed = true;
                            break;
                        }
                        l++;
                    }
                    if (!alreadyListed){
                        resultList.add(followsList.get(i1));
                        followsList.remove(i1);
                        added++;
                    }
                }

            }
        }

        // Runs after building and before saving, so the stored order already includes any
        // time-based reshuffle.
        applyElapsedTime();

        // Writes the final usernames under keys "0" to size-1, which the restore phase reads on
        // the next refresh.
        SharedPreferences.Editor editUsername = prefsIcons.edit();
        for (int j=0;j<resultList.size();j++){
            foundUser= resultList.get(j);
            editUsername.putString(Integer.toString(j), foundUser.get("username"));
        }
        editUsername.commit();
        // The adapter is created on the first refresh only; later refreshes pass the same list to
        // updateData instead of re-binding the ListView.
        if (!(adapterCreated)) {
            System.out.println("followbyinfo FollowbyAdapter:" + resultList.size());
            followbyAdapter = new FollowbyAdapter(this, resultList);
            listView.setAdapter(followbyAdapter);
            adapterCreated=true;
        }else
        {
            System.out.println("followbyinfo Reset FollowbyAdapter:" + resultList.size());
            followbyAdapter.updateData(resultList);
        }
        followbyAdapter.setLimit(Integer.parseInt(maxFollows));
        // The listener is replaced on every refresh and reads maxFollows when a row is tapped, so
        // a raised tier applies at once. With maxFollows "5", rows 0–4 open the profile in
        // WebViewer and row 5 or later opens the buy dialog.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (position < Integer.parseInt(maxFollows)) {
                    String name = resultList.get(position).get("username");
                    String uri = "http://instagram.com/_u/" + name;
                    Intent intent = new Intent(ListViewer.this, WebViewer.class);
                    intent.putExtra("uri", uri);
                    startActivity(intent);
                } else {
                    showBuyDialog();
                }
            }
        });
    }
    /**
     * Clears all three loaded flags and stopped. The poll then fetches likers, followers and
     * follows again in that order, and posts loadedCode once all are back. The progress dialog
     * shown here stays up until the handler's loaded branch dismisses it.
     */
    private void restartLoading(){
        showProgress();
        stopped=false;
        allMediaLoaded = false;
        followByLoaded = false;
        followsLoaded = false;

    }

    @Override
    public void onClick (View v){
        switch (v.getId()) {
            case R.id.icon_popup:
                showDetailsPopup();
                break;
            case R.id.share:
                showShareDialog();
                break;
            case R.id.coin_:
                restartLoading();
                break;
            case R.id.buy:
                showBuyDialog();
                break;

        }
    }

    /**
     * Each tier button starts a purchase with request code 10001 and purchaseListener, then closes
     * the dialog. Restore queries the inventory with no extra SKU list, and its results go through
     * inventoryListener like the startup query.
     */
    public void showBuyDialog() {
        final Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.buy_dialogue);
        dialog.setTitle("Share");
        dialog.show();
        LinearLayout topTen = dialog.findViewById(R.id.top_ten);
        LinearLayout topTwenty = dialog.findViewById(R.id.top_twenty);
        LinearLayout topHundred = dialog.findViewById(R.id.top_hundred);
        LinearLayout removeAdsButton = dialog.findViewById(R.id.remove_ads);
        LinearLayout restoreButton = dialog.findViewById(R.id.restore);
        LinearLayout closeButton = dialog.findViewById(R.id.close_buy);

        topTen.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                billingHelper.launchPurchaseFlow(ListViewer.this, "inivew.app.top10", 10001, purchaseListener, "mypurchasetoken");
                dialog.dismiss();
            }
        });
        topHundred.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                billingHelper.launchPurchaseFlow(ListViewer.this, "inivew.app.top200", 10001, purchaseListener, "mypurchasetoken");
                dialog.dismiss();
            }
        });
        topTwenty.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                billingHelper.launchPurchaseFlow(ListViewer.this, "inivew.app.top20", 10001, purchaseListener, "mypurchasetoken");
                dialog.dismiss();
            }
        });
        removeAdsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                billingHelper.launchPurchaseFlow(ListViewer.this, "inivew.app.removead", 10001, purchaseListener, "mypurchasetoken");
                dialog.dismiss();
            }
        });
        restoreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                billingHelper.queryInventoryAsync(true, null, inventoryListener);
                dialog.dismiss();
            }
        });
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }

    public void showShareDialog(){

        final Dialog dialog=new Dialog(this);
        dialog.setContentView(R.layout.custom_dialogue);
        dialog.setTitle("Share");
        dialog.show();
        LinearLayout closeButton=dialog.findViewById(R.id.close);
        LinearLayout facebookButton=dialog.findViewById(R.id.share_facebook);
        LinearLayout twitterButton=dialog.findViewById(R.id.share_twitter);

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {dialog.dismiss();
            }
        });
        facebookButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareOnFacebook();
            }
        });
        twitterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareOnTwitter();
            }
        });

    }

    /**
     * The billing helper gets the result first; without this, a purchase flow started from
     * showBuyDialog would never report back to purchaseListener.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (!billingHelper.handleActivityResult(requestCode,
                resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * The SDK is given the app id and initialized right before the share dialog is built. The link
     * shared is this package's store page, and nothing is shown if the share dialog cannot handle
     * link content.
     */
    public void shareOnFacebook(){
        FacebookSdk.setApplicationId(appId);
        FacebookSdk.sdkInitialize(getApplicationContext());
        com.facebook.CallbackManager.Factory.create();
        ShareDialog shareDialog = new ShareDialog(this);
        String url="http://play.google.com/store/apps/details?id=" + getApplicationContext().getPackageName();
        Uri appUrl = Uri.parse(url);
        if (ShareDialog.canShow(ShareLinkContent.class)) {
            ShareLinkContent shareLinkContent = new ShareLinkContent.Builder()
                    .setContentTitle("See Who viewd your Instagram")
                    .setContentDescription(
                            "Get it on Google Play")
                    .setContentUrl(appUrl)
                    .build();

            shareDialog.show(shareLinkContent);
        }
    }

    /**
     * The tweet text and store link are URL-encoded into the intent URL. If any installed activity
     * for that URL comes from a package whose name starts with "com.twitter", the intent is pinned
     * to it; the last match wins. Otherwise the system picks the handler.
     */
    public void shareOnTwitter(){
        String originalMessage = "See Who viewed your Instagram.";
        String url="http://play.google.com/store/apps/details?id=" +getApplicationContext().getPackageName();
        String tweetUrl = String.format("https://twitter.com/intent/tweet?text=%s&url=%s",
                urlEncode(originalMessage),
                urlEncode(url));
        Uri uri = Uri.parse(tweetUrl);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);

        final PackageManager pm = getPackageManager();
        final List<ResolveInfo> matches = pm.queryIntentActivities(intent, 0);

        for (final ResolveInfo info : matches) {
            if (info.activityInfo.packageName.toLowerCase().startsWith("com.twitter")) {
                intent.setPackage(info.activityInfo.packageName);
            }
        }

        startActivity(intent);
    }
    /**
     * UTF-8 is a charset every Java platform must support, so the catch branch turns a checked
     * exception that should not occur into an unchecked one.
     */
    public static String urlEncode(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            Log.wtf("UTF-8 should always be supported", e);
            throw new RuntimeException("URLEncoder.encode() failed for " + s);
        }
    }
    @Override
    public void onBackPressed() {
        new AlertDialog.Builder(this)
                .setTitle("Really Exit?")
                .setMessage("Are you sure you want to exit?")
                .setNegativeButton(android.R.string.no, null)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface arg0, int arg1) {
                        Intent intent = new Intent(Intent.ACTION_MAIN);
                        intent.addCategory(Intent.CATEGORY_HOME);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                    }
                }).create().show();
    }

    public void showDetailsPopup(){
        final Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.details_popup);
        dialog.setTitle("InstaView");
        dialog.show();

    }
    /**
     * Keeps a single progress dialog. It is created on first use, and later calls only re-show it
     * if it was dismissed.
     */
    private void showProgress(){
        if (progressDialog == null) {
            progressDialog = ProgressDialog.show(context, "","Loading...");
        }
        else if (!progressDialog.isShowing()) {
            progressDialog.show();
        }
    }
    /**
     * fetching is set before the thread starts so the next poll tick cannot start a second fetch.
     * The worker collects every liker of every media item in "data" into allMediaList, one entry
     * per like, so a user who liked several posts appears several times.
     */
    private void fetchAllMedia(){
        System.out.println("TOP getAllmedia ::");
        showProgress();
        fetching = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject jsonObj = new InstagramApi().fetch(allMediaUrl);
                    // Parsing json object response
                    JSONArray mediaArray = jsonObj.getJSONArray("data");
                    // Cleared before parsing so a retry after a partial parse does not append
                    // duplicates.
                    allMediaList.clear();
                    for (int i = 0; i < mediaArray.length(); i++) {
                        JSONObject user=null;
                        //collect every user who liked this media
                        JSONArray likes=mediaArray.getJSONObject(i).getJSONObject("likes").getJSONArray("data");
                        for (int l=0; l<likes.length();l++) {
                            HashMap<String, String> hashMap = new HashMap<String, String>();
                            user= likes.getJSONObject(l);
                            hashMap.put("profile_picture", user.getString("profile_picture"));
                            hashMap.put("username", user.getString("username"));

                            //add a new Object
                            allMediaList.add(hashMap);
                        }
                    }

                    allMediaLoaded=true;
                }catch (Exception e){
                    e.printStackTrace();
                    System.out.println("Hi Your exception map all data:"+e);
                    // On any failure the URL is fetched again and its meta.code is checked. A
                    // non-200 code treats the token as invalid and ends the activity. If the check
                    // itself throws, the failure code is sent. If the code is 200, nothing is sent
                    // and the poll retries later, since allMediaLoaded is still false.
                    try {
                        JSONObject jsonObject=new InstagramApi().fetch(allMediaUrl);
                        if (!(jsonObject.getJSONObject("meta").getInt("code")==200)){
                            onTokenInvalid();
                        }
                    }
                    catch (Exception e2){
                        System.out.println("Hi Your exception map all data 2nd:"+e2);
                        handler.sendEmptyMessage(allMediaFailedCode);
                    }
                }
                // Cleared on both paths so the poll can start the next fetch.
                fetching = false;
            }
        }).start();

    }

    /**
     * Same pattern as fetchAllMedia, but every failure only sends followsFailedCode. With
     * followsLoaded still false, the poll retries at its next eligible tick.
     */
    private void fetchFollows(){
        System.out.println("TOP getFollows ::");
        showProgress();
        fetching = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject jsonObj = new InstagramApi().fetch(followsUrl);
                    // Parsing json object response
                    JSONArray userArray = jsonObj.getJSONArray("data");
                    followsList.clear();
                    for (int j = 0; j < userArray.length(); j++) {
                        HashMap<String, String> hashMap = new HashMap<String, String>();
                        JSONObject user = userArray.getJSONObject(j);

                        //to create hashmap
                        String id= user.getString("id");
                        hashMap.put("profile_picture", user.getString("profile_picture"));
                        hashMap.put("username", user.getString("username"));

                        //to add a new Object
                        followsList.add(hashMap);

                    }
                    followsLoaded = true;
                }catch (Exception e){
                    e.printStackTrace();
                    System.out.println("Hi Your exception"+e);
                    handler.sendEmptyMessage(followsFailedCode);
                }
                fetching = false;
            }
        }).start();
    }

    /**
     * Mirrors fetchFollows for the followers URL, with followByLoaded and followByFailedCode.
     */
    private void fetchFollowedBy(){
        System.out.println("TOP getFollowBy ::");
        showProgress();
        fetching = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject jsonObj = new InstagramApi().fetch(followByUrl);
                    // Parsing json object response
                    JSONArray userArray = jsonObj.getJSONArray("data");
                    followByList.clear();
                    for (int j = 0; j < userArray.length(); j++) {
                        HashMap<String, String> hashMap = new HashMap<String, String>();
                        JSONObject user = userArray.getJSONObject(j);

                        //to create hashmap
                        String id= user.getString("id");
                        hashMap.put("profile_picture", user.getString("profile_picture"));
                        hashMap.put("username", user.getString("username"));

                        //to add a new Object
                        followByList.add(hashMap);

                    }
                    followByLoaded = true;
                }catch (Exception e){
                    e.printStackTrace();
                    System.out.println("Hi Your exception"+e);
                    handler.sendEmptyMessage(followByFailedCode);
                }
                fetching = false;
            }
        }).start();
    }

     /**
      * Reshuffles resultList once for each full 20 minutes (1,200,000 ms) since the stored "time",
      * then stores the current time. For example, 65 minutes means 3,900,000 ms: three
      * subtractions leave 300,000 ms, so there are three shuffles. Exactly 20 minutes gives none
      * because the test is strict, and a first run with no stored time shuffles nothing.
      */
     private void applyElapsedTime(){
         Time now = new Time();
         now.setToNow();
         Log.d("TIME TEST", Long.toString(now.toMillis(false)));
         long previousTime=prefs.getLong("time",0);
         if (previousTime>0) {
             long timeDiff = now.toMillis(false) - previousTime;
             int rounds = 0;
             // one shuffle for every full 20 minutes since the last refresh
             while (timeDiff > (20*60*1000)) {
                 timeDiff = timeDiff - (20*60*1000);
                 rounds++;
                 shuffleResults(1);

             }
             Log.d("previousTime >", Long.toString(previousTime) + ":" + rounds);
         }else{
             Log.d("previousTime <",Long.toString(previousTime));

         }
         SharedPreferences.Editor editTime = prefs.edit();
         editTime.putLong("time", now.toMillis(false));
         editTime.commit();

     }
     /**
      * Each round drains resultList into a buffer. Usually it takes the head; with chance 1 in 10
      * for the first three picks and 1 in 5 after that, it takes an entry at index 1–3 instead.
      */
     private void shuffleResults(int rounds) {
         int c = 0;
         int i=0;
         ArrayList<HashMap<String, String>> shuffledBuffer=new ArrayList<HashMap<String, String>>();
         for (int j=0;j<rounds;j++) {
             shuffledBuffer.clear();
             c=0;
             // mostly keeps the order, now and then pulls one of the next few entries forward
             while (resultList.size() > 0) {
                 int nextRando = 5;
                 if (c < 3) {
                     nextRando = 10;
                 }
                 Random r = new Random();
                 int i1 = r.nextInt(10000) % nextRando;
                 if (i1 == 0) {
                     // Reduces a number in 1–10000 into 1–3 by subtracting 3; for example 10 → 7 →
                     // 4 → 1. The index is then clamped to the last element, so with two entries
                     // left an index of 3 becomes 1.
                     i = r.nextInt(10000) + 1;
                     while (i > 3) {
                         i = i - 3;
                     }
                     if (i <= 0) {
                         i = 1;
                     }
                     if (i >= resultList.size()) {
                         i = resultList.size()-1;
                     }
                 } else {
                     i = 0;
                 }
                 shuffledBuffer.add(resultList.get(i));
                 resultList.remove(i);
                 c++;
             }
         }
         // Refills the same list object instead of replacing it, because resultList is the
         // instance handed to the adapter.
         resultList.clear();
         for (int j=0;j<shuffledBuffer.size();j++){
             resultList.add(shuffledBuffer.get(j));
         }
     }

    /**
     * Stops the poll, clears the stored token and finishes the activity.
     */
    private void onTokenInvalid()
    {Log.d("no","Token is invalid");
        stopped=true;
        SharedPreferences.Editor editor=prefs.edit();

        editor.putString("access_token","");
        editor.commit();
        finish();
    }

    /**
     * Persists the ad-free flag and applies it at once. The flag also stops PollTask from showing
     * interstitials.
     */
    private void removeAds(){
        SharedPreferences.Editor editor=prefs.edit();

        editor.putBoolean("removeAD",true);
        editor.commit();
        this.adsRemoved = true;
        hideBanner();
    }

    private void hideBanner(){
        Banner banner = findViewById(R.id.startAppBanner);
        banner.setVisibility(View.GONE);
    }

    /**
     * Created during field initialization, so it is bound to the looper of the thread that
     * constructs the activity. Workers and the poll send it only empty messages; the loaded code
     * rebuilds the list and dismisses progress, and every other code shows a network toast.
     */
    private Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(final Message message) {
            System.out.println("handler sent: "+message.what);
            if (message.what == loadedCode) {
                refreshFollowers();
                System.out.println("handler c: ");
                if (progressDialog != null) {
                    if (progressDialog.isShowing()) {
                        System.out.println("handler cc: ");
                        progressDialog.dismiss();
                    }
                }
            }
            else {
                Toast.makeText(ListViewer.this, "Check your network.", Toast.LENGTH_SHORT).show();
            }

            return false;
        }
    });

    /**
     * The timer thread only posts work to the UI thread, so flags, views and fetch starts are all
     * handled on the main thread. Worker threads write the loaded and fetching flags directly.
     */
    public class PollTask extends TimerTask {
        @Override
        public void run() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    adTicks++;
                    // every 60 ticks show the interstitial, or load it if it is not ready yet
                    if (adTicks%(30*2)==1 && !adsRemoved) {
                        if (interstitialAd.isReady()) {
                            Log.d("SHOW", "Inmob >");
                            interstitialAd.show();
                        } else {
                            Log.d("SHOW", "Inmob > FAIL");
                            interstitialAd.load();
                        }
                    }

                    if (!stopped)
                    {
                        // Starts at most one fetch, for the first list not yet loaded, so the
                        // three fetches never overlap.
                        if (tick%6==0 && !fetching) {

                            if (!allMediaLoaded) {
                                fetchAllMedia();
                            } else if (!followByLoaded) {
                                fetchFollowedBy();
                            } else if (!followsLoaded) {
                                fetchFollows();
                            }
                        }
                        tick++;
                        // Sets stopped before posting, so loadedCode is sent once per loading
                        // cycle.
                        if (allMediaLoaded &&followsLoaded&& followByLoaded) {
                            stopped=true;
                            handler.sendEmptyMessage(loadedCode);
                        }
                    }

                }
            });
        }
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        pollTimer.cancel();
        if (billingHelper != null) {
            billingHelper.dispose();
            billingHelper = null;
        }
    }

    //---------In App Purchase
    boolean adapterCreated=false;
    FollowbyAdapter followbyAdapter;
    /**
     * The displayed list: built by refreshFollowers, reordered by shuffleResults, and read by the
     * row click listener.
     */
    private ArrayList<HashMap<String, String>> resultList = new ArrayList<HashMap<String, String>>();
    /**
     * Setup runs asynchronously. On success it queries the four SKUs so already-owned items are
     * unlocked through inventoryListener. The null check covers onDestroy running before setup
     * finishes.
     */
    private void initBilling() {
        billingHelper = new IabHelper(ListViewer.this, billingKey);
        billingHelper.enableDebugLogging(false);
        billingHelper
                .startSetup(new IabHelper.OnSetupFinishedListener() {

                    @Override
                    public void onSetupFinished(IabResult result) {
                        if (!result.isSuccess()) {
                            Log.d("Failed",
                                    "In-app Billing setup failed: " + result);
                        } else {
                            Log.d("Success",
                                    "In-app Billing is set up OK");
                            if (billingHelper == null)
                                return;
                            List<String> additionalSkuList = new ArrayList<String>();
                            additionalSkuList.add("inivew.app.top10");
                            additionalSkuList.add("inivew.app.top20");
                            additionalSkuList.add("inivew.app.top200");
                            additionalSkuList.add("inivew.app.removead");
                            billingHelper.queryInventoryAsync(true, additionalSkuList,
                                    inventoryListener);
                        }
                    }

                });
    }
    //    -------------in app purchase listener
    IabHelper.OnPurchaseFinishedListener purchaseListener = new IabHelper.OnPurchaseFinishedListener() {
        @Override
        public void onIabPurchaseFinished(IabResult result, Purchase info) {

            // A failed or cancelled purchase is ignored. Each known SKU is consumed, and the
            // unlock happens only in purchaseResultListener after the consume result arrives.
            if (result.isFailure()) {
                return;
            } else {
                System.out.println("onIabPurchaseFinished:"+info.getSku());
                if (info.getSku().equals("inivew.app.top10")) {
                    billingHelper.consumeAsync(info, purchaseResultListener);
                }
                if (info.getSku().equals("inivew.app.top20")) {
                    billingHelper.consumeAsync(info, purchaseResultListener);
                }
                if (info.getSku().equals("inivew.app.top200")) {
                    billingHelper.consumeAsync(info, purchaseResultListener);
                }
                if (info.getSku().equals("inivew.app.removead")) {
                    billingHelper.consumeAsync(info, purchaseResultListener);
                }

            }
        }
    };


    IabHelper.OnInventoryListener inventoryListener = new IabHelper.OnInventoryListener() {
        @Override
        public void onQueryInventoryFinished(IabResult result,
                                             Inventory inventory) {

            // On success, every SKU the inventory lists as purchased is applied; tiers go through
            // unlockTier, and ad removal is persisted.
            if (result.isFailure()) {
                return;
            } else {

                if (inventory.getPurchase("inivew.app.top10")!= null) {
                    // if condition is true then Item Purchased
                    // else not
                    System.out.println("Bought top 10 ::");
                    unlockTier(10);
                }
                if (inventory.getPurchase("inivew.app.top20")!= null) {
                    // if condition is true then Item Purchased
                    // else not
                    System.out.println("Bought top 20 ::");
                    unlockTier(20);
                }
                if (inventory.getPurchase("inivew.app.top200")!= null) {
                    // if condition is true then Item Purchased
                    // else not
                    System.out.println("Bought top 200 ::");
                    unlockTier(200);
                }
                if (inventory.getPurchase("inivew.app.removead")!= null) {
                    //remove ads
                    System.out.println("Bought remove AD ::");
                    removeAds();
                }
            }
        }
    };

    IabHelper.OnPurchaseSuccessListener purchaseResultListener = new IabHelper.OnPurchaseSuccessListener() {
        @Override
        public void onPurchaseSuccess(Purchase info, IabResult result) {
            // Runs after a consume; only a successful consume shows the toast and applies the
            // bought SKU.
            if (result.isSuccess()) {
                Toast.makeText(getApplicationContext(), "Purchased Successfully", Toast.LENGTH_LONG).show();
                if (info.getSku().equals("inivew.app.top10")) {
                    unlockTier(10);
                }
                if (info.getSku().equals("inivew.app.top20")) {
                    unlockTier(20);
                }
                if (info.getSku().equals("inivew.app.top200")) {
                    unlockTier(200);
                }
                if (info.getSku().equals("inivew.app.removead")) {
                    removeAds();
                }
            }
        }
    };

    /**
     * Raises limit to the tier, and any limit of exactly 20 becomes 200. maxFollows is raised to
     * the tier, then the lists are reloaded and maxFollows is saved under "CodeTag". For example,
     * with limit 20 and maxFollows "5", unlockTier(10) leaves limit 200 and maxFollows "10".
     */
    private void unlockTier(int tier){
         if (limit<tier) limit=tier;
        if (limit==20) limit=200;
         if (Integer.parseInt(maxFollows)<tier)maxFollows=Integer.toString(tier);
        restartLoading();
        SharedPreferences.Editor editor=prefs.edit();

        editor.putString("CodeTag",maxFollows);
        editor.commit();
    }

}
