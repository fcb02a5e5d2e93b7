/*
 * Shows the scoring website in a WebView behind a native tablet menu, and runs a local HTTPS
 * server plus a UDP discovery responder so that paired computers on the same network can read the
 * current score, fetch a JPEG mirror of the screen and send remote taps. A main-thread loop runs a
 * parser script in the page every 250 ms and stores the JSON result in reading, which server
 * threads hand out. Pairing shows a six-digit code on the tablet; a computer posts it to /pair and
 * gets back a random token, which later requests must carry in the Authorization header. Counters
 * such as controlEpoch and loginGeneration, and the cached screen, are shared between UI callbacks
 * and worker threads so that stale frames, login retries and cached pictures are discarded. Saved
 * credentials go through LoginVault and are filled into sign-in pages by an asset script.
 */
package com.lordanor.companion;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.http.SslError;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.text.InputType;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.webkit.CookieManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URI;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.spec.ECGenParameterSpec;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSocket;
import javax.security.auth.x500.X500Principal;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * onCreate builds the views and starts the server threads. onDestroy clears running and closes the
 * sockets and the pool, which is what ends those loops.
 */
public class MainActivity extends Activity {
    private WebView web;
    private FrameLayout host;
    private TextView battery,status;
    private ScrollView home;
    private boolean showingHome=true;
    /**
     * makePicture registers controllable frames here, and remoteTap asks it to turn a tap request
     * into a point. When begin returns null, the tap is reported as a duplicate rather than as an
     * error.
     */
    private final RemoteTapState taps=new RemoteTapState();
    private boolean loadFailed=false;
    private final Handler ui=new Handler(Looper.getMainLooper());
    private SharedPreferences prefs;
    private final ComputerPairings computers=new ComputerPairings();
    private TabletUpdater updater;
    private final SecureRandom random=new SecureRandom();
    /**
     * These are written on the UI thread and read by the discovery and server threads, which is
     * why they are volatile.
     */
    private volatile String id,fingerprint,parser;
    private String loginScript,mirrorScript;
    /**
     * loginGeneration is bumped whenever a running autofill retry chain must stop. attempts counts
     * wrong pairing codes since the last code was issued.
     */
    private int loginGeneration,attempts;
    /**
     * Both are wall-clock milliseconds. A code is accepted only before pinUntil, and no code is
     * accepted before blockedUntil.
     */
    private volatile long pinUntil,blockedUntil;
    /**
     * Every finger-down, page start, resume and new intent increments this. makePicture and
     * remoteTap both pass the current value to taps, so any of these events between a frame and a
     * tap shows up as a different number.
     */
    private long controlEpoch;
    private LoginVault loginVault;
    /**
     * reading is the JSON text that GET /reading returns, or "null" when no score is known.
     * previous is the last accepted observation, fed back into the parser. screen and screenAt let
     * capture reuse a picture for 500 ms, and running stops every loop.
     */
    private volatile String name,pin="",reading="null";private volatile byte[] screen;private volatile long screenAt;private volatile boolean running=true;private String previous="null";
    @Override public void onCreate(Bundle saved){super.onCreate(saved);getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
 // The device id is created once as "companion-" plus a UUID without dashes and is then persisted.
 // Paired computers are loaded before the server starts, so tokens issued earlier still work.
 // status is created here because page callbacks and tabletMenu read it.
 prefs=getSharedPreferences("companion",MODE_PRIVATE);id=prefs.getString("id",null); if(id==null){id="companion-"+UUID.randomUUID().toString().replace("-","");prefs.edit().putString("id",id).apply();} loadComputers();loginVault=new LoginVault(prefs);try{loginScript=readAsset("login.js");mirrorScript=readAsset("mirror.js");}catch(Exception e){loginScript="";}name=prefs.getString("name",Build.MODEL);status=new TextView(this);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // JavaScript and DOM storage are on for the site; file and content access are off, and
        // mixed content is refused. The touch listener returns false so the WebView still handles
        // the touch. Each finger-down bumps controlEpoch and drops the cached screen, so the next
        // /screen request captures afresh. Taps that remoteTap injects through dispatchTouchEvent
        // pass through this listener too.
        web=new WebView(this); CookieManager.getInstance().setAcceptCookie(true);web.getSettings().setJavaScriptEnabled(true);web.getSettings().setDomStorageEnabled(true);web.getSettings().setAllowFileAccess(false);web.getSettings().setAllowContentAccess(false);web.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);web.setOnTouchListener((v,e)->{if(e.getActionMasked()==MotionEvent.ACTION_DOWN){controlEpoch++;screen=null;}return false;});
        web.setWebChromeClient(new WebChromeClient()); web.setWebViewClient(new WebViewClient(){
            // Cookies are persisted and an autofill chain starts on every finished page. Calling
            // tabletMenu again rebuilds the menu, so the refreshed status text appears there.
            @Override public void onPageFinished(WebView v,String url){flushCookies();requestSavedLogin();if(!loadFailed)status.setText("Tablet: "+name+" · Ready for scoring.");if(showingHome)tabletMenu();else fullScreen();}
            // Bumping loginGeneration ends any autofill chain started for the previous page.
            @Override public void onPageStarted(WebView v,String url,Bitmap icon){loadFailed=false;loginGeneration++;controlEpoch++;screen=null;}
            // Only failures of the main document count; a subresource that fails to load leaves
            // the page as it is. The menu is shown so that the message is visible.
            @Override public void onReceivedError(WebView v,WebResourceRequest r,WebResourceError e){if(r.isForMainFrame()){loadFailed=true;status.setText("The scoring page could not load. Check Wi-Fi, then use Open ACL Scoreboard to try again.");tabletMenu();}}
            // Every certificate error cancels the load; no error is ever let through.
            @Override public void onReceivedSslError(WebView v,SslErrorHandler h,SslError e){h.cancel();loadFailed=true;status.setText("ACL certificate error — check tablet date and network.");Toast.makeText(MainActivity.this,status.getText(),Toast.LENGTH_LONG).show();tabletMenu();}
            // Returning true stops the navigation, so links to anything that allowed rejects are
            // never loaded in the WebView.
            @Override public boolean shouldOverrideUrlLoading(WebView v,WebResourceRequest r){return !allowed(r.getUrl().toString());}
        });
 // The order matters. initBattery reads web's layout params, so web must already be added.
 // tabletMenu calls updater.version(), so updater must exist first. initTls creates the server
 // socket that serve accepts on. If the asset read or TLS setup throws, neither thread starts and
 // the error shows in status.
 host=new FrameLayout(this);host.setBackgroundColor(Color.rgb(15,23,30));host.addView(web,new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.MATCH_PARENT));setContentView(host);updater=new TabletUpdater(this);initBattery();tabletMenu();try{parser=readAsset("tablet.js");initTls();new Thread(this::serve,"companion-https").start();new Thread(this::discover,"companion-discovery").start();status.setText("Ready · pair or open scoring from the tablet menu");}catch(Exception e){status.setText("Connection could not start: "+e.getMessage());}if(!statusError.isEmpty())status.setText(statusError);
        // The score poll reschedules itself every 250 ms until running is false. After a
        // recreation the WebView state is restored; otherwise the saved address is loaded if one
        // exists.
        ui.postDelayed(new Runnable(){@Override public void run(){if(!running)return;readScore();ui.postDelayed(this,250);}},250);if(saved!=null)web.restoreState(saved);if((web.getUrl()==null||"about:blank".equals(web.getUrl()))&&!prefs.getString("url","").isEmpty())web.loadUrl(prefs.getString("url",""));
        // Start on the tablet menu; scoring is shown only when requested.
        ui.post(()->tabletMenu());
    }
    /**
     * Converts dp to pixels. For example, at density 2.0, dp(24) gives 48.
     */
    private int dp(int value){return Math.round(value*getResources().getDisplayMetrics().density);}
    /**
     * Puts a 24dp strip across the top and pushes the WebView down by the same margin so the strip
     * does not cover the page. The strip refreshes every 20 seconds while running.
     */
    private void initBattery(){
        battery=new TextView(this);battery.setTextSize(12);battery.setGravity(Gravity.CENTER_VERTICAL|Gravity.RIGHT);battery.setPadding(dp(8),0,dp(8),0);battery.setBackgroundColor(Color.rgb(15,23,30));
        FrameLayout.LayoutParams header=new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,dp(24),Gravity.TOP);
        host.addView(battery,header);FrameLayout.LayoutParams webLayout=(FrameLayout.LayoutParams)web.getLayoutParams();webLayout.topMargin=dp(24);web.setLayoutParams(webLayout);
        updateBattery();
        ui.postDelayed(new Runnable(){@Override public void run(){if(!running)return;updateBattery();ui.postDelayed(this,20000);}},20000);
    }
    private void updateBattery(){
        try{
            // Registering a null receiver only returns the sticky battery intent; no receiver
            // stays registered. If there is no intent, level is -1. Colours are teal when
            // charging, red at 0–10, orange at 11–20, and light grey otherwise or when the level
            // is unknown; for example, 15% unplugged shows orange.
            Intent i=registerReceiver(null,new IntentFilter(Intent.ACTION_BATTERY_CHANGED));int level=i==null?-1:BatteryLevel.percentage(i.getIntExtra(BatteryManager.EXTRA_LEVEL,-1),i.getIntExtra(BatteryManager.EXTRA_SCALE,-1));boolean charging=i!=null&&i.getIntExtra(BatteryManager.EXTRA_PLUGGED,0)>0;battery.setText(BatteryLevel.label(level,charging));battery.setTextColor(charging?Color.rgb(109,217,205):level>=0&&level<=10?Color.rgb(255,111,105):level>=0&&level<=20?Color.rgb(255,178,76):Color.LTGRAY);
        }catch(Exception e){battery.setText("Battery —");}
    }
    /**
     * Writes cookies to storage so the site session survives the process being killed. Failures
     * are ignored.
     */
    private void flushCookies(){try{CookieManager.getInstance().flush();}catch(Exception ignored){}}
    /**
     * The pre-increment gives this chain a new generation and ends any older one. It gets 24
     * tries.
     */
    private void requestSavedLogin(){final int generation=++loginGeneration;fillSavedLogin(generation,24);}
    /**
     * The chain stops if the app is stopping, a newer chain started, tries ran out, the page is
     * outside the allowed hosts, or the page is a score tracker. It also stops if no login is
     * saved.
     */
    private void fillSavedLogin(int generation,int remaining){if(!running||generation!=loginGeneration||remaining<=0||web==null||!allowed(web.getUrl())||scoring(web.getUrl()))return;try{JSONObject saved=loginVault.load();if(saved==null)return;
        // The login asset is wrapped in an immediately invoked function, and the saved JSON is
        // inserted as an object literal. evaluateJavascript returns JSON text, so success is the
        // exact string true. Anything else retries after 500 ms, for at most about 12 seconds over
        // 24 tries.
        String script="(()=>{"+loginScript+";return TabletLogin.fill(document,location,"+saved.toString()+");})()";web.evaluateJavascript(script,result->{if(!"true".equals(result)&&running&&generation==loginGeneration)ui.postDelayed(()->fillSavedLogin(generation,remaining-1),500);});
    }catch(Exception ignored){}}
    /**
     * The buttons get null listeners and are rewired after show(), so a failed save keeps the
     * dialog open and shows the error text. FLAG_SECURE keeps the dialog out of screenshots.
     * Saving starts autofill right away. Forgetting bumps loginGeneration so a running chain
     * stops. Dismissing the dialog wipes both fields.
     */
    private void savedLogin(){LinearLayout form=new LinearLayout(this);form.setOrientation(LinearLayout.VERTICAL);form.setPadding(dp(20),dp(4),dp(20),dp(4));TextView note=new TextView(this);note.setText("Save your ACL username and password encrypted on this tablet. Sign-in fields fill automatically; tap Sign in on ACL when needed. ACL controls how long you stay signed in.");form.addView(note);EditText email=new EditText(this);email.setHint("ACL email / username");email.setSingleLine(true);email.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);form.addView(email);EditText password=new EditText(this);password.setHint("ACL password");password.setSingleLine(true);password.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD);password.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI|EditorInfo.IME_FLAG_NO_PERSONALIZED_LEARNING);form.addView(password);try{JSONObject saved=loginVault.load();if(saved!=null){email.setText(saved.optString("username"));password.setText(saved.optString("password"));}}catch(Exception ignored){note.setText("The previous saved login could not be read. Enter it again to replace it.");}final TextView error=new TextView(this);form.addView(error);final AlertDialog[] dialog=new AlertDialog[1];dialog[0]=new AlertDialog.Builder(this).setTitle("Saved ACL login").setView(form).setPositiveButton("Save login",null).setNeutralButton("Forget saved login",null).setNegativeButton("Cancel",null).create();dialog[0].getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);dialog[0].show();dialog[0].getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v->{try{loginVault.save(email.getText().toString(),password.getText().toString());password.setText("");dialog[0].dismiss();requestSavedLogin();Toast.makeText(MainActivity.this,"ACL login saved on this tablet.",Toast.LENGTH_LONG).show();}catch(Exception e){error.setText("Could not save. Enter both your username and password and try again.");}});dialog[0].getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(v->{try{loginVault.clear();loginGeneration++;email.setText("");password.setText("");dialog[0].dismiss();Toast.makeText(MainActivity.this,"Saved login removed. Your current ACL session stays signed in until you sign out on ACL.",Toast.LENGTH_LONG).show();}catch(Exception e){error.setText("Could not remove the saved login. Try again.");}});dialog[0].setOnDismissListener(dl->{email.setText("");password.setText("");});
    }
    /**
     * Accepts only HTTPS on one of three fixed hosts, with no user info and either the default
     * port or 443. For example, port 8443 is rejected. Null or malformed input throws inside the
     * try and yields false.
     */
    private boolean allowed(String raw){try{URI u=new URI(raw);String h=u.getHost();return "https".equals(u.getScheme())&&h!=null&&(h.equals("scoreboard.iplayacl.com")||h.equals("acl.thecornholeapp.com")||h.equals("admin.iplayacl.com"))&&u.getUserInfo()==null&&(u.getPort()==-1||u.getPort()==443);}catch(Exception e){return false;}}
    /**
     * getPath excludes the query, so "/score-tracker/123/" and "/score-tracker/123?x=1" match,
     * while "/score-tracker/123/edit" and a 13-digit id do not.
     */
    private boolean scoring(String raw){try{URI u=new URI(raw);return allowed(raw)&&"scoreboard.iplayacl.com".equals(u.getHost())&&u.getPath().matches("/score-tracker/[0-9]{1,12}/?");}catch(Exception e){return false;}}
    /**
     * The address is stored and loaded only when allowed accepts it; otherwise the dialog still
     * closes and status explains why.
     */
    private void openScoring(){final EditText box=new EditText(this);box.setSingleLine(true);box.setText(prefs.getString("url","https://scoreboard.iplayacl.com/"));new AlertDialog.Builder(this).setTitle("ACL scoring address").setMessage("Open a NEW test game here. Chrome scores and sign-in are separate; never move an active Chrome game into this app.").setView(box).setPositiveButton("Open",(d,w)->{String raw=box.getText().toString().trim();if(!allowed(raw)){status.setText("Use an HTTPS ACL scoring address.");return;}prefs.edit().putString("url",raw).apply();web.loadUrl(raw);showScoring();}).setNegativeButton("Cancel",null).show();}
    /**
     * Each opening issues a fresh code. %06d zero-pads, so 4821 becomes "004821". The code is
     * valid for 120000 ms, and the failure count and block are reset. Closing the dialog does not
     * withdraw the code; it lasts until it expires or a computer pairs. Names are trimmed and cut
     * to 60 characters.
     */
    private void setup(){pin=String.format(Locale.US,"%06d",random.nextInt(1000000));pinUntil=System.currentTimeMillis()+120000;attempts=0;blockedUntil=0;LinearLayout box=new LinearLayout(this);box.setPadding(24,8,24,8);box.setOrientation(LinearLayout.VERTICAL);EditText nameBox=new EditText(this);nameBox.setSingleLine(true);nameBox.setText(name);box.addView(nameBox);TextView codeText=new TextView(this);codeText.setText("Pairing code: "+pin+"\nValid for 2 minutes. On the PC: Connect a tablet, select this tablet, and enter this code.\n\nUse the same trusted Wi-Fi. Pair each laptop separately. Multiple computers can view this tablet together. Manage access in Paired computers. Keep this app open while scoring. USB debugging is not needed.\n\nLocal screen and completed scores only; no ACL login details are shared. Created by Harbor Lane Studio");codeText.setTextSize(16);box.addView(codeText);new AlertDialog.Builder(this).setTitle("Name / pair this tablet").setView(box).setPositiveButton("Save name",(d,w)->{name=nameBox.getText().toString().trim();if(name.length()>60)name=name.substring(0,60);prefs.edit().putString("name",name).apply();}).setNegativeButton("Close",null).show();}
    /**
     * If the last observation had finalSubmitted, that result stays readable after leaving the
     * scoring page. Otherwise the reading becomes "null". previous itself is kept either way.
     */
    private void clearReading(){try{JSONObject prior=new JSONObject(previous);if(prior.optBoolean("finalSubmitted")){reading=previous;return;}}catch(Exception ignored){}reading="null";}
    /**
     * The parser runs only on score-tracker pages and receives previous as a literal so it can
     * carry state between polls. An observation is accepted only if its own page field is also a
     * score-tracker address. The callback runs later on the UI thread.
     */
    private void readScore(){String url=web.getUrl();if(url==null||!scoring(url)){clearReading();return;}String script="(()=>{"+parser+";return TabletScoreParser.observe(document,location.href,"+previous+");})()";web.evaluateJavascript(script,r->{try{if(!"null".equals(r)){JSONObject observation=new JSONObject(r);if(scoring(observation.optString("page"))){previous=observation.toString();reading=previous;}}else clearReading();}catch(Exception e){clearReading();}});}
    /**
     * Reads the whole asset in 4 KB chunks and decodes it as UTF-8.
     */
    private String readAsset(String name)throws Exception{try(InputStream input=getAssets().open(name)){ByteArrayOutputStream out=new ByteArrayOutputStream();byte[]buffer=new byte[4096];int read;while((read=input.read(buffer))!=-1)out.write(buffer,0,read);return out.toString("UTF-8");}}
    /**
     * Masking with 255 avoids sign extension, so byte -1 becomes "ff" rather than "ffffffff". Each
     * byte gives two characters, so 32 bytes give 64.
     */
    private String hex(byte[] bytes){StringBuilder sb=new StringBuilder();for(byte value:bytes)sb.append(String.format(Locale.US,"%02x",value&255));return sb.toString();}
    /**
     * An EC P-256 key and its self-signed certificate, valid ten years, are generated in the
     * Android keystore only when the alias is missing, so restarts reuse them. The hex SHA-256 of
     * the DER certificate is what discovery advertises, letting a computer match the certificate
     * it sees. No trust managers are given because clients are not asked for certificates. The
     * server listens on port 17835 and allows only TLS 1.2.
     */
    private void initTls()throws Exception{KeyStore system=KeyStore.getInstance("AndroidKeyStore");system.load(null);String alias="companion-tls-ec-v3";if(!system.containsAlias(alias)){KeyPairGenerator generator=KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC,"AndroidKeyStore");generator.initialize(new KeyGenParameterSpec.Builder(alias,KeyProperties.PURPOSE_SIGN).setAlgorithmParameterSpec(new ECGenParameterSpec("secp256r1")).setDigests(KeyProperties.DIGEST_NONE,KeyProperties.DIGEST_SHA256,KeyProperties.DIGEST_SHA384).setCertificateSubject(new X500Principal("CN=ACL OBS Tablet")).setCertificateNotAfter(new Date(System.currentTimeMillis()+10*365L*24*60*60*1000)).build());generator.generateKeyPair();}fingerprint=hex(MessageDigest.getInstance("SHA-256").digest(system.getCertificate(alias).getEncoded()));KeyManagerFactory kmf=KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());kmf.init(system,null);SSLContext ssl=SSLContext.getInstance("TLS");ssl.init(kmf.getKeyManagers(),null,random);SSLServerSocketFactory factory=ssl.getServerSocketFactory();server=(SSLServerSocket)factory.createServerSocket(17835);server.setEnabledProtocols(new String[]{"TLSv1.2"});}
    private SSLServerSocket server;
    private DatagramSocket discovery;
    /**
     * Three handlers run at once; serve drops new connections once more than 15 are waiting.
     */
    private final ExecutorService workers=Executors.newFixedThreadPool(3);
    private boolean local(InetAddress a){String value=a.getHostAddress();return value!=null&&(value.startsWith("10.")||value.startsWith("192.168.")||value.matches("172\\.(1[6-9]|2[0-9]|3[01])\\..*"));}
    /**
     * Listens on UDP 17834 with a 256-byte buffer. It ignores non-local senders and any payload
     * except the exact probe text, and replies to the sender's port with id, name, HTTPS port and
     * fingerprint. Closing the socket in onDestroy makes receive throw; running is false by then,
     * so no message is posted.
     */
    private void discover(){try{discovery=new DatagramSocket(17834);while(running){byte[]buffer=new byte[256];DatagramPacket packet=new DatagramPacket(buffer,buffer.length);discovery.receive(packet);if(!local(packet.getAddress()))continue;String text=new String(packet.getData(),0,packet.getLength(),"UTF-8");if(!"ACL_OBS_DISCOVER_V1".equals(text))continue;JSONObject response=new JSONObject().put("type","acl-obs-companion").put("id",id).put("name",name).put("port",17835).put("fingerprint",fingerprint);byte[]bytes=response.toString().getBytes("UTF-8");discovery.send(new DatagramPacket(bytes,bytes.length,packet.getAddress(),packet.getPort()));}}catch(Exception e){if(running)ui.post(()->status.setText("Discovery unavailable: "+e.getMessage()));}}
    /**
     * The TLS handshake happens on the worker's first read, so a slow client ties up a worker
     * rather than this loop. Closing server in onDestroy ends the loop.
     */
    private void serve(){try{while(running){SSLSocket socket=(SSLSocket)server.accept();if(!local(socket.getInetAddress())||((ThreadPoolExecutor)workers).getQueue().size()>15){socket.close();continue;}workers.execute(()->handle(socket));}}catch(Exception e){if(running)ui.post(()->status.setText("Tablet connection stopped: "+e.getMessage()));}}
    /**
     * Reads one byte at a time up to LF or end of stream, drops CR, and throws beyond 2048 bytes.
     * At end of stream it returns what it has, which is empty at a closed connection and so ends
     * the header loop.
     */
    private String line(InputStream input)throws Exception{ByteArrayOutputStream out=new ByteArrayOutputStream();for(;;){int read=input.read();if(read==-1||read=='\n')return out.toString("US-ASCII");if(out.size()>2048)throw new IOException("Header too long");if(read!='\r')out.write(read);}}
    /**
     * synchronized makes concurrent attempts update the code and counter one at a time. It returns
     * null, which becomes 401, when blocked, expired, already used, given a wrong code, refused by
     * computers.add, or not persisted. In the last case the new entry is found by its token and
     * removed again. Five wrong codes block pairing for two minutes. Success clears the code, so
     * one code pairs one computer, and returns a 64-hex token. Without a computerName, the name
     * uses the current month, day and time.
     */
    private String statusError="";private synchronized String pair(String requestBody)throws Exception{long now=System.currentTimeMillis();if(now<blockedUntil||now>pinUntil||pin.isEmpty())return null;JSONObject request=new JSONObject(requestBody);if(!pin.equals(request.optString("code"))){attempts++;if(attempts>=5)blockedUntil=now+120000;return null;}byte[]bytes=new byte[32];random.nextBytes(bytes);String token=hex(bytes);String computerName=request.optString("computerName","Computer paired "+new SimpleDateFormat("MMM d HH:mm",Locale.US).format(new Date()));if(!computers.add(computerName,token))return null;if(!saveComputers()){for(ComputerPairings.Computer c:computers.list())if(c.token.equals(token))computers.remove(c.id);return null;}pin="";pinUntil=0;return new JSONObject().put("token",token).toString();}
    /**
     * Restores each stored entry. A token stored under the single "token" key is turned into a
     * list entry with a random id, and saveComputers then removes that key. A parse error keeps
     * the entries read before it.
     */
    private void loadComputers(){try{JSONArray paired=new JSONArray(prefs.getString("computers","[]"));for(int i=0;i<paired.length();i++){JSONObject value=paired.getJSONObject(i);computers.restore(value.optString("id"),value.optString("name"),value.optString("token"));}String old=prefs.getString("token","");if(!old.isEmpty()){computers.restore(UUID.randomUUID().toString(),"Previously paired computer",old);saveComputers();}}catch(Exception e){statusError="Could not read paired computers. Pair this computer again.";}}
    /**
     * Rewrites the whole list. commit writes synchronously and returns whether it worked, which
     * pair and removal use to roll back.
     */
    private boolean saveComputers(){synchronized(computers){try{JSONArray paired=new JSONArray();for(ComputerPairings.Computer c:computers.list())paired.put(new JSONObject().put("id",c.id).put("name",c.name).put("token",c.token));return prefs.edit().putString("computers",paired.toString()).remove("token").commit();}catch(Exception e){return false;}}}
    /**
     * Removing an entry saves at once. If the save fails, the entry is restored and a toast says
     * so. The list is then reopened so it shows the current state. Labels replace one name suffix
     * for display only.
     */
    private void pairedComputers(){List<ComputerPairings.Computer>list=computers.list();AlertDialog.Builder dialog;if(list.isEmpty()){dialog=new AlertDialog.Builder(this).setTitle("Paired computers").setMessage("No computers paired. Use Pair / name tablet on this tablet, then Pair in Tablet Monitor on each laptop.").setPositiveButton("Close",null);}else{String[]names=new String[list.size()];for(int i=0;i<list.size();i++)names[i]=list.get(i).name.replace(" · ACL OBS apps"," · BoardSide Studio");dialog=new AlertDialog.Builder(this).setTitle("Paired computers · tap to remove").setItems(names,(d,i)->{ComputerPairings.Computer c=list.get(i);new AlertDialog.Builder(this).setTitle("Remove "+c.name+"?").setMessage("This computer will lose access to this tablet. Other paired computers and scoring data stay available.").setPositiveButton("Remove",(x,w)->{computers.remove(c.id);if(!saveComputers()){computers.restore(c.id,c.name,c.token);Toast.makeText(this,"Could not save the change. Try again.",Toast.LENGTH_LONG).show();}pairedComputers();}).setNegativeButton("Cancel",null).show();}).setNegativeButton("Close",null);}dialog.show();}
    /**
     * Reads are limited to 3 seconds. The request line must split into exactly three parts, and
     * header text may total at most 8192 characters. Header names are compared in lower case, and
     * the Authorization value is used whole as the token. Any Origin header, which browsers add to
     * cross-origin and POST requests, or a body over 2048 bytes gets 403. /pair is served before
     * the token check; everything else needs an authorized token. Paths are compared exactly, so
     * "/reading?x" gets 404. The socket is always closed in finally.
     */
    private void handle(SSLSocket socket){try{socket.setSoTimeout(3000);InputStream input=socket.getInputStream();String[]first=line(input).split(" ");if(first.length!=3){socket.close();return;}int length=0;String token="",origin="";for(int total=0;;){String value=line(input);if(value.isEmpty())break;if((total+=value.length())>8192)throw new IOException();int colon=value.indexOf(':');if(colon>=0){String name=value.substring(0,colon).trim().toLowerCase(Locale.US);String data=value.substring(colon+1).trim();if(name.equals("authorization"))token=data;if(name.equals("origin"))origin=data;if(name.equals("content-length"))length=Integer.parseInt(data);}}if(!origin.isEmpty()||length<0||length>2048){reply(socket,403,"text/plain","Forbidden".getBytes("UTF-8"));return;}String path=first[1];if(first[0].equals("POST")&&path.equals("/pair")){String body=pair(body(input,length));reply(socket,body==null?401:200,"application/json",(body==null?"{}":body).getBytes("UTF-8"));return;}if(!computers.authorized(token)){reply(socket,401,"text/plain",new byte[0]);return;}if(first[0].equals("POST")&&path.equals("/tap")){try{reply(socket,200,"application/json",remoteTap(new JSONObject(body(input,length)),token).getBytes("UTF-8"));}catch(Exception e){reply(socket,409,"application/json",new JSONObject().put("error",e.getMessage()).toString().getBytes("UTF-8"));}return;}if(!first[0].equals("GET")){reply(socket,405,"text/plain",new byte[0]);return;}if(path.equals("/reading"))reply(socket,200,"application/json",reading.getBytes("UTF-8"));
        else if(path.equals("/screen")){MirrorPicture picture=capture();if(picture==null)reply(socket,503,"text/plain",new byte[0]);else reply(socket,200,"image/jpeg",picture.bytes,"X-ACL-Frame-Id: "+picture.id+"\r\nX-ACL-Control: "+picture.control+"\r\n");}
        else reply(socket,404,"text/plain",new byte[0]);}catch(Exception ignored){}finally{try{socket.close();}catch(Exception ignored){}}}
    /**
     * Reads exactly length bytes and throws if the stream ends early.
     */
    private String body(InputStream in,int length)throws Exception{byte[]data=new byte[length];int offset=0;while(offset<length){int read=in.read(data,offset,length-offset);if(read<=0)break;offset+=read;}if(offset!=length)throw new IOException("Incomplete request");return new String(data,"UTF-8");}
    /**
     * This runs on a worker thread and posts the work to the UI thread. The state is checked both
     * before and after the privacy script, because the page can change while it runs, and only an
     * exact "false" permits a tap. x and y are fractions of the host size: on a 1200×800 host, 0.5
     * and 0.25 give (600, 200), which must lie within the WebView's bounds below the 24dp strip.
     * The point from taps is in host pixels, so the WebView's offset is subtracted. Down and up
     * are 40 ms apart in event time but dispatched together. Clearing screen forces the next
     * picture to be fresh.
     */
    private String remoteTap(JSONObject request,String token)throws Exception{String frame=request.optString("frameId"),click=request.optString("requestId");double nx=request.optDouble("x",Double.NaN),ny=request.optDouble("y",Double.NaN);long deadline=SystemClock.uptimeMillis()+2000;String[]failure=new String[1];boolean[]duplicate=new boolean[1];CountDownLatch latch=new CountDownLatch(1);ui.post(()->{try{if(!computers.authorized(token)||showingHome||!hasWindowFocus()||!allowed(web.getUrl()))throw new IllegalArgumentException("Open ACL scoring on the tablet first.");web.evaluateJavascript("(()=>{"+mirrorScript+";return TabletMirror.privatePage(document);})()",privateValue->{try{if(SystemClock.uptimeMillis()>deadline)throw new IllegalArgumentException("The tablet is busy. Wait for a fresh picture.");if(!computers.authorized(token)||showingHome||!hasWindowFocus()||!allowed(web.getUrl())||!"false".equals(privateValue))throw new IllegalArgumentException("Remote clicks are available only on the ACL page, outside sign-in screens.");float x=(float)(host.getWidth()*nx),y=(float)(host.getHeight()*ny);if(x<web.getLeft()||x>=web.getRight()||y<web.getTop()||y>=web.getBottom())throw new IllegalArgumentException("Click inside the ACL page.");RemoteTapState.Point point=taps.begin(click,frame,nx,ny,web.getUrl(),controlEpoch,SystemClock.uptimeMillis(),host.getWidth(),host.getHeight());if(point==null){duplicate[0]=true;return;}long stamp=SystemClock.uptimeMillis();MotionEvent down=MotionEvent.obtain(stamp,stamp,MotionEvent.ACTION_DOWN,point.x-web.getLeft(),point.y-web.getTop(),0),up=MotionEvent.obtain(stamp,stamp+40,MotionEvent.ACTION_UP,point.x-web.getLeft(),point.y-web.getTop(),0);try{web.dispatchTouchEvent(down);web.dispatchTouchEvent(up);screen=null;}finally{down.recycle();up.recycle();}}catch(Exception e){failure[0]=e.getMessage()==null?"Could not apply the click.":e.getMessage();}finally{latch.countDown();}});}catch(Exception e){failure[0]=e.getMessage()==null?"Could not apply the click.":e.getMessage();latch.countDown();}});
        // A timeout or failure here throws, and handle turns that into a 409 with the message.
        if(!latch.await(2200L,TimeUnit.MILLISECONDS))throw new IOException("The tablet is busy. Refresh its picture before trying again.");if(failure[0]!=null)throw new IllegalArgumentException(failure[0]);return new JSONObject().put("applied",true).put("duplicate",duplicate[0]).toString();}
    /**
     * Returned again while the cached screen is under 500 ms old.
     */
    private volatile MirrorPicture lastPicture;
    /**
     * synchronized, so parallel /screen requests share the 500 ms cache. On the menu the menu
     * itself is drawn. On a page, "false" from the privacy script draws the page, "true" draws a
     * sign-in notice, and any other value draws a waiting notice. If the UI thread does not answer
     * within 2 seconds, the result is null and the request gets 503.
     */
    private synchronized MirrorPicture capture()throws Exception{if(screen!=null&&System.currentTimeMillis()-screenAt<500L)return lastPicture;final MirrorPicture[]result=new MirrorPicture[1];CountDownLatch latch=new CountDownLatch(1);ui.post(()->{if(showingHome)try{result[0]=makePicture(null);}catch(Exception ignored){}finally{latch.countDown();}else try{web.evaluateJavascript("(()=>{"+mirrorScript+";return TabletMirror.privatePage(document);})()",value->{try{result[0]=makePicture("false".equals(value)?null:"true".equals(value)?"Sign-in screen hidden. Continue on the tablet.":"Waiting for tablet picture...");}catch(Exception ignored){}finally{latch.countDown();}});}catch(Exception ignored){latch.countDown();}});if(!latch.await(2,TimeUnit.SECONDS))return null;return result[0];}
    /**
     * Scales down to at most 960 pixels wide, keeping the aspect ratio. For example, 1920×1200
     * gets scale 0.5 and becomes 960×600. With a notice, only text on the background is drawn and
     * the view is not. Only a real page frame, shown while scoring is visible and focused, is
     * marked controllable and registered with taps. The JPEG is encoded at quality 65, and the
     * bitmap is recycled after encoding.
     */
    private MirrorPicture makePicture(String notice)throws Exception{int width=host.getWidth(),height=host.getHeight();if(width<=0||height<=0)return null;int scaledWidth=Math.min(960,width);float scale=(float)scaledWidth/width;Bitmap bitmap=Bitmap.createBitmap(scaledWidth,Math.max(1,(int)(height*scale)),Bitmap.Config.ARGB_8888);try{Canvas canvas=new Canvas(bitmap);canvas.scale(scale,scale);if(notice!=null){canvas.drawColor(Color.rgb(15,23,30));Paint paint=new Paint(Paint.ANTI_ALIAS_FLAG);paint.setColor(Color.LTGRAY);paint.setTextSize(dp(16));canvas.drawText(notice,dp(20),dp(70),paint);}else host.draw(canvas);ByteArrayOutputStream stream=new ByteArrayOutputStream();bitmap.compress(Bitmap.CompressFormat.JPEG,65,stream);byte[]jpeg=stream.toByteArray();String frame=UUID.randomUUID().toString();boolean control=notice==null&&!showingHome&&hasWindowFocus()&&allowed(web.getUrl());if(control)taps.frame(frame,web.getUrl(),controlEpoch,SystemClock.uptimeMillis(),width,height);MirrorPicture picture=new MirrorPicture(jpeg,frame,control);screen=jpeg;screenAt=System.currentTimeMillis();lastPicture=picture;return picture;}finally{bitmap.recycle();}}
    private void reply(Socket socket,int status,String type,byte[]body)throws Exception{reply(socket,status,type,body,"");}
    /**
     * Every status gets the same reason phrase. extra must already be CRLF-terminated header
     * lines, because it is inserted just before the blank line.
     */
    private void reply(Socket socket,int status,String type,byte[]body,String extra)throws Exception{OutputStream out=socket.getOutputStream();out.write(("HTTP/1.1 "+status+" Response\r\nContent-Type: "+type+"\r\nContent-Length: "+body.length+"\r\nCache-Control: no-store\r\nConnection: close\r\n"+extra+"\r\n").getBytes("US-ASCII"));out.write(body);out.flush();}
    /**
     * Holds the JPEG bytes, a random frame id, and whether taps against this frame are accepted.
     */
    private static final class MirrorPicture{final byte[]bytes;final String id;final boolean control;MirrorPicture(byte[]b,String i,boolean c){bytes=b;id=i;control=c;}}
 @Override protected void onSaveInstanceState(Bundle out){super.onSaveInstanceState(out);web.saveState(out);}
    /**
     * Drops the cached picture so the next request captures again, and bumps controlEpoch so
     * frames from before the pause carry an older value.
     */
    @Override protected void onResume(){super.onResume();screen=null;lastPicture=null;controlEpoch++;if(updater!=null)updater.resume();}
    @Override protected void onNewIntent(Intent intent){super.onNewIntent(intent);setIntent(intent);screen=null;lastPicture=null;controlEpoch++;}
 /**
  * Ends any autofill chain while the activity is in the background.
  */
 @Override protected void onPause(){flushCookies();loginGeneration++;super.onPause();}
 /**
  * running is cleared first so the loops end without posting errors. Closing the sockets unblocks
  * accept and receive, shutdownNow interrupts the workers, and removing callbacks stops the poll
  * and battery loops.
  */
 @Override protected void onDestroy(){if(updater!=null)updater.close();flushCookies();loginGeneration++;running=false;ui.removeCallbacksAndMessages(null);try{server.close();}catch(Exception ignored){}if(discovery!=null)discovery.close();workers.shutdownNow();web.destroy();super.onDestroy();}
    /**
     * Has no effect while the menu is showing. Immersive sticky hides the status and navigation
     * bars.
     */
    private void fullScreen(){if(showingHome)return;getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY|View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN|View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION|View.SYSTEM_UI_FLAG_LAYOUT_STABLE|View.SYSTEM_UI_FLAG_FULLSCREEN|View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);}
    private void menuBars(){getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);getWindow().getDecorView().setSystemUiVisibility(0);}
 /**
  * Reapplies the bar mode when focus returns, since the system may have shown the bars.
  */
 @Override public void onWindowFocusChanged(boolean focused){super.onWindowFocusChanged(focused);if(focused){if(showingHome)menuBars();else fullScreen();}}
 /**
  * Reloads the saved address when the last load failed or nothing is loaded. If the saved address
  * is not allowed, it opens the address dialog instead and stays on the menu.
  */
 private void showScoring(){String url=web.getUrl();if(loadFailed||url==null||"about:blank".equals(url)){String saved=prefs.getString("url","");if(!allowed(saved)){openScoring();return;}web.loadUrl(saved);}showingHome=false;if(home!=null)home.setVisibility(View.GONE);web.setVisibility(View.VISIBLE);fullScreen();}
 /**
  * Adds a full-width button with a 10px top margin and returns it.
  */
 private Button menuButton(LinearLayout box,String label,Runnable action){Button button=new Button(this);button.setText(label);button.setAllCaps(false);button.setOnClickListener(v->action.run());LinearLayout.LayoutParams layout=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);layout.setMargins(0,10,0,0);box.addView(button,layout);return button;}
 /**
  * Rebuilds the menu on every call, removing the old one, so the name and status shown are
  * current. showingHome stops remote taps and makes captures draw the menu. Because && binds
  * tighter than ||, Open goes to showScoring when a page is loaded or the saved address is
  * allowed, and otherwise to the address dialog.
  */
 private void tabletMenu(){if(host==null)return;showingHome=true;web.setVisibility(View.INVISIBLE);if(home!=null)host.removeView(home);home=new ScrollView(this);home.setFillViewport(true);home.setBackgroundColor(Color.rgb(15,23,30));LinearLayout box=new LinearLayout(this);box.setOrientation(LinearLayout.VERTICAL);int padding=(int)(getResources().getDisplayMetrics().density*24);box.setPadding(padding,padding,padding,padding);TextView title=new TextView(this);title.setText("BoardSide Companion App");title.setTextColor(Color.WHITE);title.setTextSize(26);box.addView(title);TextView details=new TextView(this);details.setText("Version: "+updater.version()+"\nTablet: "+name+"\n"+status.getText()+"\n\nScoring uses the full screen. Swipe up from the bottom and tap Back to return here.");details.setTextColor(Color.LTGRAY);details.setPadding(0,16,0,16);box.addView(details);String url=web.getUrl();menuButton(box,"Open ACL Scoreboard",url!=null&&!"about:blank".equals(url)||allowed(prefs.getString("url",""))?this::showScoring:this::openScoring);
 // The menu sits below the 24dp strip. The battery strip is brought to the front because views
 // added later draw over it.
 menuButton(box,"Saved ACL login",this::savedLogin);menuButton(box,"Pair / name tablet",this::setup);menuButton(box,"Paired computers",this::pairedComputers);menuButton(box,"Check for updates",()->updater.check());TextView footer=new TextView(this);footer.setText("Created by Harbor Lane Studio");footer.setTextColor(Color.GRAY);footer.setPadding(0,24,0,0);box.addView(footer);home.addView(box);FrameLayout.LayoutParams homeLayout=new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.MATCH_PARENT);homeLayout.topMargin=dp(24);host.addView(home,homeLayout);if(battery!=null)battery.bringToFront();menuBars();}
 /**
  * Back always returns to the menu instead of finishing the activity.
  */
 @Override public void onBackPressed(){tabletMenu();}
 @Override public boolean onKeyUp(int keyCode,KeyEvent event){if(keyCode==KeyEvent.KEYCODE_MENU){tabletMenu();return true;}return super.onKeyUp(keyCode,event);}
}
