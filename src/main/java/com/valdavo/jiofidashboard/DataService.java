/*
 * Background worker that polls the hotspot's status pages and manages its access-control settings,
 * reporting results as local broadcasts. Refresh intents build Volley GET requests on a shared
 * static queue; their listeners pull values out of the XML replies with extractTagValue and
 * broadcast them under the action and extra keys declared here. MAC filter intents instead run
 * blocking Jsoup calls on the service thread: login gets session cookies, then those cookies drive
 * the fetch or the form post. The landing page body is handed over through the static landingPage
 * field rather than an extra.
 */
package com.valdavo.jiofidashboard;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;

import org.jsoup.Connection;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

public class DataService extends IntentService {

    /**
     * Each refresh rebuilds these requests and overwrites the fields, so they only ever point at
     * the latest poll's requests.
     */
    private static StringRequest connectionRequest;
    private static StringRequest batteryRequest;
    private static StringRequest dataRequest;
    private static StringRequest wifiRequest;
    private static StringRequest speedRequest;
    private static StringRequest pageRequest;

    /**
     * Body of the last landing-page fetch, or null after a failed one; it is set just before the
     * pageAction broadcast, which carries no extras.
     */
    static String landingPage = null;
    static String loginUpdateAction = "LOGIN_UPDATE_ACTION";
    static String loginExtraStatus = "LOGIN_EXTRA_STATUS";

    static String macFilterUpdateAction = "MACFILTER_UPDATE_ACTION";
    static String macFilterExtraDoc = "MACFILTER_EXTRA_DOC";
    static String macFilterExtraStatus = "MACFILTER_EXTRA_STATUS";


    /**
     * Every status and form endpoint below is built from this base.
     */
    static String baseUrl = "http://jiofi.local.html/";
    static String lteStatusUrl = baseUrl + "st_lte.w.xml";
    static String wanStatusUrl = baseUrl + "st_wan.w.xml";
    static String lanStatusUrl = baseUrl + "st_lan.w.xml";
    static String speedStatusUrl = baseUrl + "st_per.w.xml";
    static String deviceStatusUrl = baseUrl + "st_dev.w.xml";
    static String macFilterUrl = baseUrl + "mark_network.w.xml";
    /**
     * Created once in onCreate and, being static, shared by every service instance.
     */
    private static RequestQueue requestQueue;

    static String batteryUpdateAction = "BATTERY_UPDATE_ACTION";
    static String batteryExtraPercentage = "BATTERY_EXTRA_STRING_PERCENTAGE";
    static String batteryExtraStatus = "BATTERY_EXTRA_STRING_STATUS";

    static String connectionUpdateAction = "CONNECTION_TIME_SIGNAL_UPDATE_ACTION";
    static String connectionExtraTime = "CONNECTION_EXTRA_STRING_TIME";
    static String connectionExtraSignal = "CONNECTION_EXTRA_STRING_SIGNAL";

    static String speedUpdateAction = "SPEED_UPDATE_ACTION";
    static String speedExtraUpload = "SPEED_EXTRA_UPLOAD_STRING";
    static String speedExtraDownload = "SPEED_EXTRA_DOWNLOAD_STRING";

    static String dataUpdateAction = "DATA_UPDATE_ACTION";
    static String dataExtraUpload = "DATA_EXTRA_DATA_UPLOAD_STRING";
    static String dataExtraDownload = "DATA_EXTRA_DATA_DOWNLOAD_STRING";

    static String wifiUpdateAction = "WIFI_UPDATE_ACTION";
    static String wifiExtraUsers = "WIFI_EXTRA_USERS_STRING";
    static String wifiExtraChannel = "WIFI_EXTRA_CHANNEL_STRING";
    static String wifiExtraSsid = "WIFI_EXTRA_SSID_STRING";
    static String wifiExtraUserList = "WIFI_EXTRA_USER_LIST_STRING";

    static String pageAction = "PAGE_ACTION";
    static String pageExtraLanding  = "PAGE_EXTRA_LANDING";

    /**
     * 800 ms timeout, zero retries and a backoff multiplier of 1, so a reply slower than 800 ms
     * fails at once and goes to the error listener.
     */
    private static DefaultRetryPolicy retryPolicy = new DefaultRetryPolicy(800,0,1.0f);

    /**
     * Intent actions handled by onHandleIntent; the MAC filter ones also read username and
     * password extras.
     */
    public static String refreshEverySecondAction = "ActionRefreshEverySecond";
    public static String refreshFiveSecondAction = "ActionRefreshFiveSecond";

    public static String getMacFilterAction = "ActionGetMacFilterData";
    public static String applyMacFilterAction = "ActionApplyMacFilterData";
    public static String applyMacFilterModeExtra = "ApplyMacFilterData_MODE";
    public static String applyMacFilterDataExtra = "ApplyMacFilterData_DATA";


    public DataService() {
        super("DataService");

    }

    /**
     * Hashes the platform-default bytes of s with MD5 and returns 32 lowercase hex digits via
     * toHex.
     */
    public static String md5(final String s) throws NoSuchAlgorithmException {
        final String MD5 = "MD5";

        MessageDigest digest = MessageDigest.getInstance(MD5);
        digest.update(s.getBytes());
        byte messageDigest[] = digest.digest();

        return toHex(messageDigest);
    }

    /**
     * Returns the text between the first <tag> and the first </tag> in string, or the literal
     * string "null" if either is missing. For example, with string "<a><b>5</b></a>" and tag "b",
     * start is 3, end is 7 and the substring runs from 3+1+2=6 to 7, giving "5". Because the test
     * is start > 0, a tag found at index 0 also yields "null".
     */
    public static String extractTagValue(String string, String tag){

        int start = string.indexOf("<"+tag+">");
        int end = string.indexOf("</"+tag+">");

        if(start > 0 && end > 0) {
            String value = string.substring(start + tag.length() + 2, end);

            return value;
        }
        else {
            return "null";
        }
    }

    private static String toHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < bytes.length; i++) {
            // Adding 0x100 forces three hex digits and substring(1) drops the leading 1, so each
            // byte gives exactly two digits: 0x0A becomes 266, then "10a", then "0a".
            sb.append(Integer.toString((bytes[i] & 0xFF) + 0x100, 16).substring(1));
        }
        return sb.toString();
    }


    /**
     * Queues the battery, speed and landing-page requests; Volley runs them off this thread and
     * calls the listeners later on the main thread, so the method returns at once.
     */
    private void requestFiveSecondStatus(){

        batteryRequest = new StringRequest(Request.Method.GET, deviceStatusUrl,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {

                        String percentage = extractTagValue(response, "batt_per");
                        String status     = extractTagValue(response, "batt_st" );

                        // A reply missing either tag sends no broadcast at all.
                        if(percentage.equals("null") || status.equals("null")){
                            return;
                        }

                        Intent updateIntent = new Intent(batteryUpdateAction);

                        updateIntent.putExtra(batteryExtraPercentage, percentage);

                        // Battery Status

                        try{
                            // the charge state is held in the bits above the low byte
                            int stats = Integer.parseInt(status)>>>8;
                            int batteryPercentage = Integer.parseInt(percentage);
                            // A non-positive percentage means "No Battery" whatever the state bits
                            // say. Example: status 1280 shifts to 5, so with percentage 80 the
                            // text becomes "Full Charged"; a shifted value above 5 leaves the raw
                            // number in status.
                            if (batteryPercentage > 0) {
                                if(stats < 4) {
                                    status = "Discharging";
                                }
                                else {
                                    if (stats == 4) {
                                        status = "Charging";
                                    } else if (stats == 5) {
                                        status = "Full Charged";
                                    }
                                }
                            } else {
                                status = "No Battery";
                            }
                        }catch (Exception e){
                            // A non-numeric percentage or status lands here and sends the generic
                            // "Battery" text.
                            status = "Battery";
                        }
                        updateIntent.putExtra(batteryExtraStatus,status);
                        updateIntent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
                        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(updateIntent);

                    }
                },
                new Response.ErrorListener() {
                    // Errors, including timeouts, are ignored, so no broadcast is sent for this
                    // poll.
                    @Override
                    public void onErrorResponse(VolleyError error) {

                    }
                });
        batteryRequest.setRetryPolicy(retryPolicy);
        // Caching is off so every poll reads the live value instead of a stored reply.
        batteryRequest.setShouldCache(false);


        speedRequest = new StringRequest(Request.Method.GET, speedStatusUrl,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        String upload   = extractTagValue(response, "curr_tx"  );
                        String download = extractTagValue(response, "curr_rx"  );

                        // Speed values are passed on as the raw strings from curr_tx and curr_rx.
                        if(download.equals("null") || upload.equals("null")){
                            return;
                        }

                        Intent updateIntent = new Intent(speedUpdateAction);
                        updateIntent.putExtra(speedExtraDownload, download);
                        updateIntent.putExtra(speedExtraUpload, upload);
                        updateIntent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
                        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(updateIntent);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {

                    }
                });
        speedRequest.setRetryPolicy(retryPolicy);
        speedRequest.setShouldCache(false);

        // Fetches the base page itself; unlike the other requests its error path also broadcasts,
        // with landingPage cleared to null, so each page poll produces a broadcast whether it
        // succeeds or fails.
        pageRequest = new StringRequest(Request.Method.GET, baseUrl,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {

                        Intent updateIntent = new Intent(pageAction);
                        // Assigned before sending, so the value is in place when the broadcast is
                        // delivered.
                        landingPage = response;
                        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(updateIntent);


                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Intent updateIntent = new Intent(pageAction);
                        landingPage = null;
                        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(updateIntent);


                    }
                });
        pageRequest.setRetryPolicy(retryPolicy);
        pageRequest.setShouldCache(false);

        // The three requests run independently; their broadcasts may arrive in any order.
        requestQueue.add(batteryRequest);
        requestQueue.add(speedRequest);
        requestQueue.add(pageRequest);

    }

    /**
     * Queues the connection, data-usage and Wi-Fi requests; like requestFiveSecondStatus it
     * returns before any reply arrives.
     */
    private void requestEverySecondStatus(){


        connectionRequest = new StringRequest(Request.Method.GET, lteStatusUrl,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {


                        String time     = extractTagValue(response, "time"     );
                        String signal   = extractTagValue(response, "rssi_info");

                        // Both the connection time and signal must be present before anything is
                        // broadcast.
                        if(!signal.equals("null") && !time.equals("null")){

                            Intent updateIntent = new Intent(connectionUpdateAction);
                            updateIntent.putExtra(connectionExtraTime, time);
                            updateIntent.putExtra(connectionExtraSignal, signal);
                            updateIntent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
                            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(updateIntent);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {

                    }
                });
        connectionRequest.setRetryPolicy(retryPolicy);
        connectionRequest.setShouldCache(false);

        dataRequest = new StringRequest(Request.Method.GET, wanStatusUrl,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // t_tx and t_rx are forwarded unchanged as the upload and download extras.
                        String upload   = extractTagValue(response, "t_tx"  );
                        String download = extractTagValue(response, "t_rx"  );

                        if(!download.equals("null") && !upload.equals("null")){

                            Intent updateIntent = new Intent(dataUpdateAction);
                            updateIntent.putExtra(dataExtraDownload, download);
                            updateIntent.putExtra(dataExtraUpload, upload);
                            updateIntent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
                            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(updateIntent);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {

                    }
                });
        dataRequest.setRetryPolicy(retryPolicy);
        dataRequest.setShouldCache(false);

        wifiRequest = new StringRequest(Request.Method.GET, lanStatusUrl,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        String users   = extractTagValue(response, "user_cnt");
                        String channel = extractTagValue(response, "channel");
                        String ssid    = extractTagValue(response, "ssid");
                        // The user_list content gets a single <user-list> root element; when the
                        // tag is missing the wrapped text becomes <user-list>null</user-list>,
                        // which the check below catches.
                        String list    = "<user-list>"+extractTagValue(response, "user_list")+"</user-list>";

                        // Channel is not checked, so it may be sent as the string "null".
                        if(ssid.equals("null") || users.equals("null") || list.equals("<user-list>null</user-list>")){
                            return;
                        }

                        Intent updateIntent = new Intent(wifiUpdateAction);
                        updateIntent.putExtra(wifiExtraChannel, channel);
                        updateIntent.putExtra(wifiExtraUsers, users);
                        updateIntent.putExtra(wifiExtraSsid, ssid);
                        updateIntent.putExtra(wifiExtraUserList, list);
                        updateIntent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
                        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(updateIntent);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {

                    }
                });
        wifiRequest.setRetryPolicy(retryPolicy);
        wifiRequest.setShouldCache(false);



        requestQueue.add(connectionRequest);
        requestQueue.add(dataRequest);
        requestQueue.add(wifiRequest);



    }

    /**
     * Logs in with three blocking Jsoup calls and returns the session cookies plus a "login" entry
     * of "success" or "failed", also broadcasting the outcome under loginUpdateAction. The first
     * GET gives cookies and csrf_token1, the second gives the rand challenge, and the POST sends
     * Name, md5(rand + password) and rand with the token as a header. Any exception, such as a
     * timeout or a missing csrf_token1 element, is reported as failed.
     */
    HashMap login(String username, String password) {



        HashMap<String, String> cookies = new HashMap<>();
        try {
            String access_url = "http://jiofi.local.html/";

            Document document;

            Connection.Response response0 = Jsoup.connect(access_url)
                    .method(Connection.Method.GET)
                    .timeout(6000)
                    .followRedirects(true)
                    .header("Connection", "keep-alive")
                    .execute();

            document = response0.parse();
            cookies.putAll(response0.cookies());
            // getElementById returns null when the page lacks csrf_token1, which makes val() throw
            // and sends control to the failed branch.
            String csrf_token1_value = document.getElementById("csrf_token1").val();

            String access_mark_lang_url = "http://jiofi.local.html/mark_lang.w.xml";

            // Sent with the cookies from the first response; its own cookies are not kept.
            Connection.Response response1 = Jsoup.connect(access_mark_lang_url)
                    .method(Connection.Method.GET)
                    .timeout(6000)
                    .cookies(cookies)
                    .followRedirects(true)
                    .header("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8")
                    .header("Connection", "keep-alive")
                    .execute();

            document = response1.parse();
            String document_as_string = document.toString();
            String rand_value = extractTagValue(document_as_string, "rand");
            // Spaces and newlines, which document.toString() may add around the value, are removed
            // before hashing, since they would change the MD5.
            rand_value = rand_value.replace(" ","").replace("\n", "");


            HashMap<String, String> base_dict = new HashMap<>();
            base_dict.put("Name", username);
            // The form carries the MD5 hex of rand followed by the password, not the password
            // itself.
            base_dict.put("password", md5(rand_value + password));

            base_dict.put("rand",rand_value);

            String post_login_url = "http://jiofi.local.html/wxml/post_login.xml";


            Connection.Response response = Jsoup.connect(post_login_url)
                    .header("__RequestVerificationToken", csrf_token1_value)
                    .header("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8")
                    .header("Connection", "keep-alive")
                    .cookies(cookies)
                    .method(Connection.Method.POST)
                    .data(base_dict)
                    .timeout(6000)
                    .followRedirects(true)
                    .execute();

            document = response.parse();
            // The map is replaced, so only cookies set by the login POST are returned.
            cookies = new HashMap<>();
            cookies.putAll(response.cookies());


            String url_response = document.toString();
            String login_status = extractTagValue(url_response, "login_check");
            login_status = login_status.replace(" ","").replace("\n","");
            // A non-numeric login_check, including the "null" from a missing tag, throws here and
            // is reported as a failed login.
            int login_value = Integer.parseInt(login_status);

            // Only a login_check of 3 counts as success.
            if (login_value == 3) {

                cookies.put("login", "success");

                Intent loginUpdate = new Intent(loginUpdateAction);

                loginUpdate.putExtra(loginExtraStatus, true);

                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(loginUpdate);

            }
            else {

                cookies.put("login", "failed");

                Intent loginUpdate = new Intent(loginUpdateAction);

                loginUpdate.putExtra(loginExtraStatus,false);

                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(loginUpdate);

            }


        } catch (Exception e) {

            // The "login" key is set on every path, so callers can always look it up.
            cookies.put("login", "failed");

            Intent loginUpdate = new Intent(loginUpdateAction);
            loginUpdate.putExtra(loginExtraStatus, false);

            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(loginUpdate);
            e.printStackTrace();
        }

        return cookies;

    }


    @Override
    public void onCreate() {
        super.onCreate();
        // Guarded so each new service instance reuses the existing queue instead of creating
        // another.
        if(requestQueue == null)
        requestQueue = Volley.newRequestQueue(getApplicationContext());
    }

    /**
     * Runs on the IntentService worker thread, one intent at a time, so the blocking Jsoup calls
     * below do not hold up the UI. The refresh actions only queue Volley requests and return; the
     * MAC filter actions log in first and stop quietly if login fails, the login broadcast being
     * the only signal.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if(intent.getAction() == refreshFiveSecondAction){
            requestFiveSecondStatus();
        }
        if(intent.getAction() == refreshEverySecondAction){
            requestEverySecondStatus();
        }
        if(intent.getAction() == applyMacFilterAction){

            String username = intent.getStringExtra("username");
            String password = intent.getStringExtra("password");

            // Parallel lists: key i is paired with value i when the form is built.
            ArrayList<String> formDataKeys = intent.getStringArrayListExtra("formData1");
            ArrayList<String> formDataValues = intent.getStringArrayListExtra("formData2");


            // Each apply logs in afresh; the returned cookies carry the session for the next three
            // requests.
            HashMap<String, String> cookies4 = login(username, password);

            if(!cookies4.containsKey("login") || !cookies4.get("login").equals("success")){

                return;
            }

            Document document;


            try {
                Connection.Response response4 = Jsoup.connect("http://jiofi.local.html/set_net.html")
                        .header("Connection", "keep-alive")
                        .cookies(cookies4)
                        .method(Connection.Method.GET)
                        .timeout(6000)
                        .followRedirects(true)
                        .execute();

                document = response4.parse();
                // The set_net page supplies a second token, sent as the header of the set_mac
                // POST.
                String csrf_token2_value = document.getElementById("csrf_token2").val();
                csrf_token2_value = csrf_token2_value.replace(" ", "").replace("\n", "");

                HashMap<String, String> dict6 = new HashMap<>();
                // Iterates over the keys, so the values list must hold at least as many entries or
                // get throws, which the catch below swallows.
                for(int i = 0; i<formDataKeys.size(); i++) {
                    dict6.put(formDataKeys.get(i), formDataValues.get(i));
                }

                Connection.Response response6 = Jsoup.connect("http://jiofi.local.html/wxml/set_mac.xml")
                        .header("__RequestVerificationToken", csrf_token2_value)
                        .header("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8")
                        .header("Connection", "keep-alive")
                        .cookies(cookies4)
                        .method(Connection.Method.POST)
                        .data(dict6)
                        .timeout(6000)
                        .followRedirects(true)
                        .execute();

                String document6_as_string = response6.body();
                // The set_mac reply carries a fresh token, which is sent as the header of the
                // apply POST.
                String token = extractTagValue(document6_as_string, "token");

                // Its reply is not read; any failure here, as elsewhere in this block, ends
                // silently with no broadcast.
                Jsoup.connect("http://jiofi.local.html/wxml/set_mac_apply.xml")
                        .header("__RequestVerificationToken", token)
                        .header("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8")
                        .header("Connection", "keep-alive")
                        .cookies(cookies4)
                        .method(Connection.Method.POST)
                        .timeout(6000)
                        .followRedirects(true)
                        .execute();

                Log.d("token", token);
            }catch (Exception e){

            }


        }

        if(intent.getAction() == getMacFilterAction){

            String username = intent.getStringExtra("username");
            String password = intent.getStringExtra("password");

            // If login fails, no MAC filter broadcast is sent; only the login broadcast reports
            // it.
            HashMap<String, String> cookies3 = login(username, password);

            if(!cookies3.containsKey("login") || !cookies3.get("login").equals("success")){

                return;
            }

            try {

                Connection.Response response3 = Jsoup.connect(macFilterUrl)
                        .header("Connection", "keep-alive")
                        .cookies(cookies3)
                        .method(Connection.Method.GET)
                        .timeout(6000)
                        .followRedirects(true)
                        .execute();


                Intent macFilterUpdate = new Intent(macFilterUpdateAction);
                // The raw response body is forwarded unparsed.
                macFilterUpdate.putExtra(macFilterExtraDoc, response3.body());
                macFilterUpdate.putExtra(macFilterExtraStatus, true);

                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(macFilterUpdate);

            } catch (Exception e) {
                // On any failure the doc extra holds a fixed message and the status extra is
                // false.
                Intent macFilterUpdate = new Intent(macFilterUpdateAction);
                macFilterUpdate.putExtra(macFilterExtraDoc, "Failed to fetch Access Control Data");
                macFilterUpdate.putExtra(macFilterExtraStatus, false);

                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(macFilterUpdate);
            }


        }

    }
}
