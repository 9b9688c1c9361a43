/*
 * Edits a user name and hands it back to the caller as the activity result. onCreate reads the
 * fallback name from the "from" extra, wires both title-bar buttons and asks for the soft keyboard
 * shortly after. The back key and both buttons all go through returnNameAndFinish, so every exit
 * path returns a name rather than cancelling.
 */
package com.lanvolia.heart.activity.setting;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.lanvolia.heart.activefit.R;

import java.util.Timer;
import java.util.TimerTask;

public class UserNameAct extends Activity implements View.OnClickListener{
	private EditText nameEdit;
	/**
	 * Replaced in onCreate by the "from" extra, which is null when the caller sent none.
	 */
	private String defaultName = "";
	private void showKeyboardDelayed() {
		Timer timer = new Timer();
		// The task runs 200 ms later on the Timer's own thread, not the UI thread.
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				InputMethodManager inputMgr = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
				inputMgr.showSoftInput(nameEdit, 0);

			}
		}, 200);
	}

	private void returnNameAndFinish(){
		Intent intent=new Intent();
		// An empty field falls back to the caller's name, so clearing the text returns the old
		// value instead of an empty string.
		String newName = nameEdit.getText().toString().equals("")?defaultName:nameEdit.getText().toString();
		intent.putExtra("name", newName);
		// -1 is Activity.RESULT_OK, so the caller sees even a back press as an accepted edit.
		setResult(-1, intent);
		finish();
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
			case KeyEvent.KEYCODE_BACK:
				returnNameAndFinish();
				return true;
			default:
				break;
		}
		return super.onKeyDown(keyCode, event);
	}
	/*-----------------------------------覆写基本方法------------------------------*/
	@Override
	public void onClick(View arg0) {
		switch(arg0.getId()){
			case R.id.name_back:
				this.returnNameAndFinish();
				break;
			case R.id.name_finish:
				this.returnNameAndFinish();
				break;
			default:break;
		}
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_user_name);
		defaultName = getIntent().getStringExtra("from");
		nameEdit =(EditText)findViewById(R.id.etName);
		TextView back = (TextView)findViewById(R.id.name_back);
		TextView finish = (TextView)findViewById(R.id.name_finish);
		back.setOnClickListener(this);
		finish.setOnClickListener(this);
		showKeyboardDelayed();
	}
}
