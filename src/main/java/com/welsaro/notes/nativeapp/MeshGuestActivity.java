/*
 * Joins a device mesh as a guest from a 32-character share code, then lists the peer devices it
 * can reach. After the user confirms, a background task reuses or creates a WireGuard key pair
 * stored for that code. It posts the public key to the join endpoint and stores the returned token
 * and configuration in the Vault, then asks for VPN permission and starts NotesVpnService. The
 * single-thread worker and the busy flag allow only one request at a time. A revision counter,
 * bumped on disconnect, turns late results into a stop report instead of a screen update.
 */
package com.welsaro.notes.nativeapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.GradientDrawable;
import android.net.VpnService;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.wireguard.crypto.Key;
import com.wireguard.crypto.KeyPair;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public final class MeshGuestActivity extends Activity {
    private Api api;
    private EditText code;
    private TextView status, error;
    private LinearLayout list, body;
    /**
     * Tasks run one at a time in submission order; the executor is shut down in onDestroy.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final Handler handler = new Handler(Looper.getMainLooper());
    // Polls the VPN state every 500 ms; refreshes the device list on change or every sixth tick.
    private final Runnable tick = new Runnable() { public void run() { if (isDestroyed()) return; String now = NotesVpnService.state;
            boolean changed = !now.equals(last); if (changed) { last = now; status.setText(now); }
            // When the state changed, short-circuiting skips the increment, so ticks counts only
            // unchanged polls; every sixth one (about 3 s) triggers a refresh.
            if ((changed || ++ticks % 6 == 0) && !token.isEmpty() && !busy) refresh();
            handler.postDelayed(this, 500); }};
    /**
     * onResume resets last to empty, so the next tick always counts as changed. An empty token
     * means not joined, and refreshing is skipped then.
     */
    private String last = "", token = ""; private boolean busy; private int revision, ticks;
    /**
     * Converts dp to pixels, rounding to nearest; for example 20 dp at density 1.33 gives 26.6 +
     * 0.5 = 27.1, which becomes 27.
     */
    private int dp(int v){return(int)(v*getResources().getDisplayMetrics().density+.5f);}
    private TextView text(String s,int sp){TextView t=new TextView(this);t.setText(s);t.setTextSize(sp);t.setTextColor(0xff183e32);t.setPadding(0,dp(8),0,dp(8));t.setLineSpacing(dp(3),1);return t;}
    private GradientDrawable bg(int c){GradientDrawable d=new GradientDrawable();d.setColor(c);d.setCornerRadius(dp(16));d.setStroke(dp(1),0xffd6e5dc);return d;}
    private Button button(String s, boolean primary, Runnable action){Button b=new Button(this);b.setText(s);b.setAllCaps(false);b.setTextColor(primary?0xffffffff:0xff22705b);b.setTextSize(15);b.setMinHeight(dp(48));b.setBackground(bg(primary?0xff22705b:0xffffffff));LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);p.setMargins(0,dp(12),0,0);b.setLayoutParams(p);b.setOnClickListener(v->action.run());return b;}
    /**
     * The whole view tree is built in code, and the order of the addView calls is the on-screen
     * order inside body.
     */
    public void onCreate(Bundle b){super.onCreate(b);api=new Api(this);getWindow().setStatusBarColor(0xff22705b);getWindow().setNavigationBarColor(0xfff2f7f4);ScrollView s=new ScrollView(this);s.setFillViewport(true);s.setBackgroundColor(0xfff2f7f4);body=new LinearLayout(this);body.setOrientation(LinearLayout.VERTICAL);body.setPadding(dp(20),dp(28),dp(20),dp(32));s.addView(body);setContentView(s);body.addView(text("QYNOTE · PRIVATE NETWORK",11));body.addView(text("连接彼此的设备",28));body.addView(text("输入分享码加入设备局域网，仅路由组网内流量，不接管普通上网。",14));status=text("尚未连接",18);body.addView(status);
        code=new EditText(this);code.setSingleLine(true);code.setHint("粘贴分享码");code.setTextSize(15);code.setPadding(dp(14),dp(14),dp(14),dp(14));code.setBackground(bg(0xffffffff));code.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);code.setAutofillHints(null);body.addView(code,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,dp(56)));
        // Disconnect bumps revision before clearing token. A join still running then sees the
        // mismatch and reports its new token stopped instead of starting the VPN. On API 33 and
        // above, notification permission is requested if not granted.
        body.addView(button("连接组网",true,this::prepare));body.addView(button("断开组网",false,()->{revision++;status.setText("正在断开");NotesVpnService.disconnect(this);token="";list.removeAllViews();}));body.addView(button("刷新设备",false,this::refresh));error=text("",13);error.setTextColor(0xffa34335);body.addView(error);body.addView(text("局域网设备",20));list=new LinearLayout(this);list.setOrientation(LinearLayout.VERTICAL);body.addView(list);if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.TIRAMISU&&checkSelfPermission("android.permission.POST_NOTIFICATIONS")!=PackageManager.PERMISSION_GRANTED)requestPermissions(new String[]{"android.permission.POST_NOTIFICATIONS"},22);
        // The saved token loads in the background. busy is cleared before this callback runs, so
        // its refresh is not dropped.
        task(()->new Vault(this).get("mesh-guest-token"),r->{token=(String)r;api.token=token;refresh();});handler.post(tick);}
    private interface Task {Object run()throws Exception;} private interface Done {void run(Object result)throws Exception;}
    // Runs work off the main thread; results are dropped (and the session reported stopped) if a disconnect happened meanwhile.
    private void task(Task work,Done done){if(busy)return;int revision=this.revision;busy=true;error.setText("");worker.execute(()->{try{Object result=work.run();runOnUiThread(()->{busy=false;if(revision!=this.revision){reportStop(this,result instanceof String?(String)result:token);token="";return;}if(isDestroyed())return;try{done.run(result);}catch(Exception e){error.setText(e.getMessage());}});}catch(Exception e){runOnUiThread(()->{busy=false;if(!isDestroyed()&&revision==this.revision)error.setText(e.getMessage());});}});}
    /**
     * Refuses to join while the service reports connected, connecting or disconnecting. It also
     * checks the same code pattern that keyName enforces.
     */
    private void prepare(){if(busy)return;String state=NotesVpnService.state;if(state.equals("已连接")||state.equals("连接中")||state.equals("正在断开")){error.setText("请先断开当前组网");return;}String c=code.getText().toString().trim();if(!c.matches("[A-Za-z0-9_-]{32}")){error.setText("请输入完整分享码");return;}
        // flushStop first delivers any stop left from an earlier session. The key pair is stored
        // per code, so rejoining with the same code presents the same public key.
        new AlertDialog.Builder(this).setTitle("加入组网？").setMessage("设备将可与分享账号的终端相互访问。Android 同时只能开启一个 VPN。仅向可信账号加入。").setNegativeButton("取消",null).setPositiveButton("连接",(d,w)->task(()->{flushStop(this);Vault vault=new Vault(this);String name=MeshShareIdentity.keyName(c);String saved=vault.get(name);KeyPair k=saved.isEmpty()?new KeyPair():new KeyPair(Key.fromBase64(saved));
            // The private key is saved before the request, so a failed join keeps the key for a
            // retry.
            String privateKey=k.getPrivateKey().toBase64();vault.put(name,privateKey);JSONObject data=(JSONObject)api.request("/mesh-guest/join","POST",MainActivity.obj("code",c,"device",MainActivity.obj("publicKey",k.getPublicKey().toBase64(),"name",Build.MANUFACTURER+" "+Build.MODEL,"operatingSystem","Android","systemVersion",Build.VERSION.RELEASE)));
            // MeshProfile.configuration runs before mesh-pending is written, so if it throws, the
            // message is shown and nothing is saved as pending. VpnService.prepare returns null
            // when permission is already granted, so the service starts directly.
            String token=data.getString("token");vault.put("mesh-guest-token",token);JSONObject configuration=data.getJSONObject("configuration");MeshProfile.configuration(configuration,privateKey);vault.put("mesh-pending",MainActivity.obj("configuration",configuration,"privateKey",privateKey,"owner","guest").toString());return token;},r->{token=(String)r;api.token=token;Intent pending=VpnService.prepare(this);if(pending==null)start();else startActivityForResult(pending,4295);})).show();}
    private void start(){status.setText("连接中");startForegroundService(new Intent(this,NotesVpnService.class).setAction("mesh"));refresh();}
    /**
     * If VPN permission is denied, the token just obtained is reported stopped and forgotten.
     */
    protected void onActivityResult(int request,int result,Intent data){super.onActivityResult(request,result,data);if(request==4295){if(result==RESULT_OK)start();else{error.setText("未授权 VPN，连接已取消");reportStop(this,token);token="";api.token="";new Vault(this).put("mesh-guest-token",null);}}}
    /**
     * task ignores calls while busy, so a refresh that comes during another request is skipped and
     * left to a later tick. Each row shows the name and a selectable internal IP.
     */
    private void refresh(){if(token.isEmpty()){list.removeAllViews();return;}task(()->api.request("/mesh-guest/devices","GET",null),r->{list.removeAllViews();JSONArray a=(JSONArray)r;for(int i=0;i<a.length();i++){JSONObject o=a.getJSONObject(i);LinearLayout row=new LinearLayout(this);row.setOrientation(LinearLayout.VERTICAL);row.setPadding(dp(16),dp(12),dp(16),dp(12));row.setBackground(bg(0xffffffff));LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);p.setMargins(0,dp(12),0,0);row.addView(text(o.optString("name"),17));TextView ip=text(o.optString("internalIp"),20);ip.setTextIsSelectable(true);row.addView(ip);list.addView(row,p);}});}
    /**
     * The token is written to mesh-guest-stop before sending, so a failed send leaves it for a
     * later flushStop. flushStop clears it only if it is unchanged, which keeps a newer token
     * written in the meantime. This runs on its own thread with the application context. An empty
     * token writes nothing but still flushes an older pending stop.
     */
    static void reportStop(Context c,String t){Context app=c.getApplicationContext();new Thread(()->{try{Vault v=new Vault(app);if(!t.isEmpty())v.put("mesh-guest-stop",t);flushStop(app);}catch(Exception ignored){}},"mesh-guest-stop").start();}
    // Sends a pending disconnect; 401/404 mean the session is already gone.
    static synchronized void flushStop(Context c)throws Exception{Vault vault=new Vault(c);String t=vault.get("mesh-guest-stop");if(t.isEmpty())return;Api stop=new Api(c);stop.token=t;try{stop.request("/mesh-guest/disconnect","POST",new JSONObject());}catch(Api.HttpError e){if(e.status!=401&&e.status!=404)throw e;}if(t.equals(vault.get("mesh-guest-stop")))vault.put("mesh-guest-stop",null);}    protected void onResume(){super.onResume();if(status!=null){last="";handler.removeCallbacks(tick);handler.post(tick);}}
    /**
     * Removes the tick and all other posted callbacks. A task still running finishes, and its UI
     * callback checks isDestroyed.
     */
    protected void onDestroy(){handler.removeCallbacksAndMessages(null);worker.shutdown();super.onDestroy();}}
