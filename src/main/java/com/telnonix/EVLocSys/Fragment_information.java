/*
 * Shows the logged-in user's profile and keeps that user's fields for other screens. showInfo
 * reads the row marked IsLogin = true from the local database into loginUserInfo. It then fills
 * the name, phone, email, header name and login time. getLoginUserName and getLoginUserId read the
 * same list, so they depend on showInfo having found a row. The buttons log out, open password
 * change or open help.
 */
package com.telnonix.EVLocSys;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.util.ArrayList;

public class Fragment_information extends Fragment implements View.OnClickListener {
	private View rootView;
	private TextView mUserName = null;
	private TextView mPhoneNo = null;
	private TextView mEmail = null;
	private TextView mHeadName = null;
	private TextView mHeadTime = null;
	private Button mButtonOutLogin = null;
	private Button mButtonOutModify = null;
	/**
	 * Holds cursor columns 1–6 in order, so index 0 holds column 1; each showInfo call refills it.
	 */
	private ArrayList<String> loginUserInfo = new ArrayList<String>();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		if (container == null) {
			return null;
		}
		rootView = inflater.inflate(R.layout.fragment_information, container, false);
		return rootView;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		mUserName = (TextView) getView().findViewById(
				R.id.information_login_user_edit);
		mPhoneNo = (TextView) getView().findViewById(
				R.id.information_login_phone_edit);
		mEmail = (TextView) getView().findViewById(
				R.id.information_login_email_edit);
		mButtonOutLogin = (Button) getView().findViewById(
				R.id.information_outLoginButton);
		mButtonOutModify = (Button) getView().findViewById(
				R.id.information_modify_password);
		mHeadName = (TextView) getView().findViewById(
				R.id.infomation_head_name);
		mHeadTime = (TextView) getView().findViewById(
				R.id.information_head_time);

		mButtonOutModify.setOnClickListener(this);
		mButtonOutLogin.setOnClickListener(this);
		getView().findViewById(R.id.information_help).setOnClickListener(this);

		showInfo();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.information_outLoginButton:
			// Logging out drops the cached equipment list and the login flag before showing the
			// login view; the add screen recreates the list when it finds it null.
			Fragment_equipment.AllEquipmentInfoList = null;
			MainTabFrame.isLoginSuccess = false;
			MainTabFrame.gotoLoginView();
			break;
		case R.id.information_modify_password:
			MainTabFrame.gotoModifyPasswordView();
			break;
		case R.id.information_help:
			MainTabFrame.gotoHelpView();
			break;
		}
	}

	public void showInfo() {
		Cursor c = MainTabFrame.databaseAdapter.getOne_LoginUserTable(
				"IsLogin", "true");
		// Cleared first so that a repeated call does not append a second copy of the row. If no
		// row matches, the list stays empty, the views keep their old text and the getters below
		// throw IndexOutOfBoundsException.
		loginUserInfo.clear();
		if (c.moveToFirst()) {
				loginUserInfo.add(c.getString(1)) ;
				loginUserInfo.add(c.getString(2)) ;
				loginUserInfo.add(c.getString(3)) ;
				loginUserInfo.add(c.getString(4)) ;
				loginUserInfo.add(c.getString(5)) ;
				loginUserInfo.add(c.getString(6)) ;
			// Index 1 fills both the name field and the header, index 3 the phone field and index
			// 4 the email field; indexes 2 and 5 are read but not displayed.
			mUserName.setText(loginUserInfo.get(1));
			mPhoneNo.setText(loginUserInfo.get(3));
			mEmail.setText(loginUserInfo.get(4));
			mHeadName.setText(loginUserInfo.get(1));
			mHeadTime.setText(MainTabFrame.loginTime);
		}
		// The cursor is closed whether or not a row was found.
		c.close();
	}

	/**
	 * The add screen shows this value as its user label.
	 */
	public String getLoginUserName() {
		return loginUserInfo.get(1);
	}

	/**
	 * The add screen sends this value as the user id in its #304 request.
	 */
	public String getLoginUserId(){
		return loginUserInfo.get(0);
	}
}
