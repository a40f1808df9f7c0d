/*
 * Reads and writes the clipboard's plain text through the activity held by PlatformShouqu, so that
 * activity must be set before either method is called.
 */
package com.game.platform;

import android.content.Context;
import android.text.ClipboardManager;

public class AppUtils {
   public static String getClipText() {
	   ClipboardManager clipboard = (ClipboardManager)PlatformShouqu.getGameActivity().getSystemService(Context.CLIPBOARD_SERVICE);
	   CharSequence text = clipboard.getText();
	   // an empty clipboard yields null
	   return text == null ? "" : text.toString();
   }
   
   public static void setClipText(final String content) {
	   // The write is posted to the UI thread, and any exception is printed there instead of
	   // reaching the caller.
	   PlatformShouqu.getGameActivity().runOnUiThread(new Runnable () {
		   @Override
		   public void run(){
		   try {
			   ClipboardManager clipboard = (ClipboardManager)
					   PlatformShouqu.getGameActivity().getSystemService(Context.CLIPBOARD_SERVICE);
			   clipboard.setText(content); // 设置剪贴板
		   } catch (Exception e) { 
			   e.printStackTrace();
		   }
	   }});
   }
}
