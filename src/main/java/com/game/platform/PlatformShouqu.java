/*
 * Connects the Lua game scripts to the account and payment SDK through static methods that share
 * one activity and one stored Lua callback handle. initPlatform or setCurrentActivity must run
 * first, because every SDK-facing method posts its work to that activity's UI thread. login and
 * pay store the caller's handle, and the SDK listeners later answer through recallLua, which
 * queues the call on the GL thread. Events not tied to a request, such as a logout or a forced
 * re-login, go instead to a named Lua global through javaCallLuaFunc.
 */
package com.game.platform;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.util.Log;

import com.dratalix.sdk.DrataLix;
import com.dratalix.sdk.bean.SqPayParams;
import com.dratalix.sdk.bean.SqUser;
import com.dratalix.sdk.inter.SqExitCallBackListener;
import com.dratalix.sdk.inter.SqInitCallBackListener;
import com.dratalix.sdk.inter.SqPayCallBackListener;
import com.dratalix.sdk.inter.SqUserCallBackListener;

import java.util.HashMap;
import java.util.Map;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.json.JSONObject;

/**
 * Static bridge between Lua and the DrataLix. Lua gets results either through the single stored
 * callback handle or through named Lua global functions.
 */
public class PlatformShouqu {
	private static final String TAG = "JNI_GameSdk";
	private static Activity _gameActivity = null;
	/**
	 * Handle of the Lua function that gets the next recallLua reply. It is zero until setLuaFunc
	 * runs, and each login or pay call overwrites it, so only the latest request's handler is
	 * answered.
	 */
	private static int _luaFunc = 0;
	
	public static void  setLuaFunc(int luaFunc) {
        Log.e(TAG, "setLuaFunc calling...luaFunc=" + luaFunc);
        _luaFunc = luaFunc;
	}
	
	public static void recallLua(String data) {
		class LuaRunnable implements Runnable {
			public int luaFunc;
			public String data;
			public LuaRunnable(int luaFunc, String data) {
				this.luaFunc = luaFunc;
				this.data = data;
			}
			public void run() {
				try {
			        Log.e(TAG, "recallLua calling...luaFunc=" + luaFunc + ";data=" + this.data);
					Cocos2dxLuaJavaBridge.callLuaFunctionWithString(luaFunc, this.data);
					// The handle is released right after its one call, so the Lua side must pass a
					// fresh handle with each request.
					Cocos2dxLuaJavaBridge.releaseLuaFunction(luaFunc);
				} catch(Exception e) {
					e.printStackTrace();
			        Log.e(TAG, e.getMessage(), e);				
				}
			}
		}
        // The handle is copied when the runnable is built, so a later setLuaFunc cannot redirect a
        // reply that is already queued.
        LuaRunnable r = new LuaRunnable(_luaFunc, data);
		// queueEvent runs the call on the Cocos2d-x GL thread rather than on the SDK's callback
		// thread.
		Cocos2dxGLSurfaceView.getInstance().queueEvent(r);
	}
	
	/**
	 * Calls a Lua global by name on the GL thread; unlike recallLua, it needs no stored handle and
	 * releases nothing.
	 */
	public static void javaCallLuaFunc(final String luaFunctionName, final String value){
		Cocos2dxGLSurfaceView.getInstance().queueEvent(new Runnable(){
			public void run() {
				try {
					Log.e(TAG, "javaCallLuaFunc calling...;luaFunctionName=" + luaFunctionName + ";value=" + value);
					Cocos2dxLuaJavaBridge.callLuaGlobalFunctionWithString(luaFunctionName, value);
				} catch(Exception e) {
					e.printStackTrace();
					Log.e(TAG, e.getMessage(), e);				
				}
			}
		});
	}
	
    public static void changeAccountTip(){ 
		final AlertDialog.Builder ab = new AlertDialog.Builder(_gameActivity); 
		ab.setMessage("请重新登录游戏！");
	    ab.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				//用于提示用户需要重新登陆
				javaCallLuaFunc("floatSwitchAccount", "");
			}
	    });
	    // The dialog cannot be dismissed without its button, so the only way out sends
	    // floatSwitchAccount to Lua.
	    ab.setCancelable(false);
	    ab.show(); 
	} 
    public static void destroyGame() { 
    	_gameActivity.finish();
    	// finish closes the activity, then System.exit ends the whole process.
    	System.exit(0);
    }
    
    //获取游戏上下文信息
    public static Activity getGameActivity() {
    	return _gameActivity;
    }
	
	public static void initPlatform(Activity gameActivity) {
		// The activity is stored before the SDK is touched, because every listener and later call
		// reads it from here.
		_gameActivity = gameActivity;
		
		try {
			DrataLix.getInstance(_gameActivity).onCreate(_gameActivity);
			// Registered before initSDK. Each login outcome answers the handle stored by login,
			// while a logout goes to the floatSwitchAccount global.
			DrataLix.getInstance(_gameActivity).setUserListener(_gameActivity, new SqUserCallBackListener() {
				
				@Override
				public void onLogout(Object info) {
					Log.i(TAG, "已成功登出");
					javaCallLuaFunc("floatSwitchAccount", "");
				}
				
				@Override
				public void onLoginSuccess(SqUser data, Object arg1) {
					//登录成功，获取账号信息
					Log.i(TAG, "登录成功：uid="+data.getUid()+",tstamp="+data.getTstamp());
					
					// Example: uid 1001, tstamp 123 and sign ab12 give success|1001|123|ab12, with
					// the fields joined by pipes in this order.
					String ret = "success" + "|" + data.getUid() + "|" + data.getTstamp() + "|" + data.getSign();
					recallLua(ret);
				}
				
				@Override
				public void onLoginFailed(String msg, Object arg1) {
					//登录失败
					Log.i(TAG, "登录失败："+msg);
					recallLua("LoginFail");
				}
	
			});
			
			// Init outcomes are only logged, and nothing is sent to Lua either way.
			DrataLix.getInstance(_gameActivity).initSDK(_gameActivity,new SqInitCallBackListener() {
				
				@Override
				public void onInitSuccess() {
					//初始化成功
					Log.i(TAG, "初始化成功");
					
				}
				
				@Override
				public void onInitFail(String msg) {
					//初始化失败
					Log.i(TAG, "初始化失败:"+msg);
				}
			});
	
		} catch(Exception e) {
			e.printStackTrace();
		    Log.e(TAG, e.getMessage(), e);
		}
	}	

	/**
	 * Replaces only the stored activity; no SDK setup is repeated.
	 */
	public static void setCurrentActivity(Activity gameActivity) {
        Log.e(TAG, "setCurrentActivity calling...");
		_gameActivity = gameActivity;
	}
	
	public static void login(final int luaFunc) {
        Log.e(TAG, "login calling...");
	    _gameActivity.runOnUiThread(new Runnable() {
	            public void run() {
	            	try {
				        Log.e(TAG, "login run calling...");
	            		// The handle is stored on the UI thread before the SDK login starts, so
	            		// onLoginSuccess or onLoginFailed finds it.
	            		setLuaFunc(luaFunc);
				        String customParams="login";//用户自定义参数
				        DrataLix.getInstance(_gameActivity).login(_gameActivity, customParams);
	            	} catch(Exception e) {
	            		e.printStackTrace();
					    Log.e(TAG, e.getMessage(), e);
	            	}
	            }
	    });  	
	}
	
	public static void switchAccount(final int luaFunc) {
        Log.e(TAG, "switchAccount calling...");
	    _gameActivity.runOnUiThread(new Runnable() {
	            public void run() {
	            	try {
				        Log.e(TAG, "switchAccount run calling...");
	            		// Only stores the handle, which a later onLoginSuccess or onLoginFailed
	            		// from the user listener will answer.
	            		setLuaFunc(luaFunc);
	            	} catch(Exception e) {
	            		e.printStackTrace();
					    Log.e(TAG, e.getMessage(), e);
	            	}
	            }
	    });  	
	}
	
	public static void logout(final int luaFunc) {
        Log.e(TAG, "logout calling...luaFunc=" + luaFunc);
		_gameActivity.runOnUiThread(new Runnable() {
			public void run() {
				try {
			        Log.e(TAG, "logout run calling...");
			        // The outcome arrives in the listener's onLogout, which calls the
			        // floatSwitchAccount global rather than a stored handle.
			        DrataLix.getInstance(_gameActivity).logout(_gameActivity, "cp自定义信息：logout");
				} catch(Exception e) {
					e.printStackTrace();
				    Log.e(TAG, e.getMessage(), e);
				}
			}
		});
	}

	public static void pay(final int luaFunc, final String orderId, final int money, final String productName, final String serverId){
        Log.e(TAG, "pay calling...");
        Log.e(TAG, "luaFunc=" + luaFunc);
	    _gameActivity.runOnUiThread(new Runnable() {
	            public void run() {
	    	try {
			       Log.e(TAG, "pay run calling...");
	    		   setLuaFunc(luaFunc);
	    		   SqPayParams params=new SqPayParams();
	    		   // Example: money 6 gives an amount of 600 fen, a count of 60 and a ratio of 10,
	    		   // so the count is the amount in fen divided by the ratio.
	    		   params.setAmount(money * 100);//支付金额，单位：分
	    		   params.setCount(money * 10);
	    		   params.setItemName("黄金");//物品名称
	    		   params.setRatio(10);//兑换比例
	    		   // orderId is passed as the custom parameter, which ties the SDK payment to the
	    		   // game's order.
	    		   params.setCustomParam(orderId);//cp自定义信息
			
	    		   DrataLix.getInstance(_gameActivity).pay(_gameActivity, params, new SqPayCallBackListener() {
					
					@Override
					public void onSuccess(String info) {
					Log.i(TAG, "支付完成");
					// Lua's handler gets the literal string success here, and faild on failure.
					recallLua("success");
					}
					
					@Override
					public void onFail(String info) {
					Log.i(TAG, "支付失败");
					recallLua("faild");
					}
	    		   });
				} catch(Exception e) {
					e.printStackTrace();
				    Log.e(TAG, e.getMessage(), e);
				}
			}
	    });  	
	}
	
	
	public static void exitGame(final int luaFunc) {
        Log.e(TAG, "exit calling...");
        Log.e(TAG, "luaFunc=" + luaFunc);
	    _gameActivity.runOnUiThread(new Runnable() {
	            public void run() {
	            	try {
				        Log.e(TAG, "exitGame run calling...");
	            		// There are two endings: onChannelExit quits at once, while onGameExit
	            		// asks the player first, and Cancel goes back to the game.
	            		DrataLix.getInstance(_gameActivity).exit(_gameActivity, new SqExitCallBackListener() {			
				            @Override
				            public void onGameExit() {
								AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(_gameActivity);
								alertDialogBuilder.setTitle("退出");
								alertDialogBuilder.setMessage("确定要退出游戏么？").setCancelable(false)
								.setPositiveButton("确定", new DialogInterface.OnClickListener() {
								    public void onClick(DialogInterface dialog, int id) {
								        // The SDK is told to shut down, then the activity closes
								        // and the process is killed, so nothing after this runs.
								        DrataLix.getInstance(_gameActivity).applicationDestory(_gameActivity);
								        _gameActivity.finish();
								        android.os.Process.killProcess(android.os.Process.myPid());
								    }
								})
								.setNegativeButton("取消", new DialogInterface.OnClickListener() {
								    public void onClick(DialogInterface dialog, int id) {
								        dialog.cancel(); 
								    }
								});
								AlertDialog alertDialog = alertDialogBuilder.create();
								alertDialog.show();
				            }
				            
				            @Override
				            public void onChannelExit() {
								DrataLix.getInstance(_gameActivity).applicationDestory(_gameActivity);
						        _gameActivity.finish();
						        android.os.Process.killProcess(android.os.Process.myPid());
				            }
				        });
	            	} catch(Exception e) {
	            		e.printStackTrace();
	            		Log.e(TAG, e.getMessage(), e);
	            	}
	            }
	    });
	}

	
	public static void submitLoginInfo(final String action, final String roleId, final String roleName, final String serverId, 
		 final String serverName, final int lv, final String vip, final String step) {
	    _gameActivity.runOnUiThread(new Runnable() {
            public void run() {
            	try {
				    Map<String,String> datas=new HashMap<>();
				    
				    if (!roleName.equals("")) {
				        String s = roleName;
				    }

				    // Only levelUp, createRole and loginSuccess set _id, with loginSuccess
				    // reported as enterServer. Any other action sends the report without an _id.
				    if(action.equals("levelUp")){
				        datas.put("_id","levelUp");
				    }else if(action.equals("createRole")){
				        datas.put("_id","createRole");
				    }else if(action.equals("loginSuccess")){
				        datas.put("_id","enterServer");
				    }
				    datas.put("roleId", roleId);
				    datas.put("roleName", roleName);
				    // The level is sent as a string, so 12 becomes "12". The balance and party
				    // name are fixed values.
				    datas.put("roleLevel", "" + lv);
				    datas.put("zoneId", serverId);
				    datas.put("zoneName", serverName);
				    datas.put("balance", "0");
				    datas.put("vip", vip);
				    datas.put("partyName", "无帮派");
				    JSONObject obj=new JSONObject(datas);
				    // The map becomes one JSON object string. HashMap does not fix the order of
				    // its keys.
				    DrataLix.getInstance(_gameActivity).setUserInfo(_gameActivity, obj.toString());
	    		   
            	} catch(Exception e) {
            		e.printStackTrace();
            		Log.e(TAG, e.getMessage(), e);
            	}
            }
	    });
	}
}
