/*
 * Exercises the group screens against the server: the owner (alice) views group 10010's three
 * members, renames it, changes its sign and its avatar, and removes a member, while a non-owner
 * (bob) is refused; dave finds and joins a nearby group and alice creates one. Most checks reopen
 * GroupActivity with an empty name afterwards, so what they see must have been loaded back rather
 * than carried over from the first screen.
 */
package com.ralrenia.limitimadvance;

import static com.ralrenia.limitimadvance.ContactsTest.chat;
import static com.ralrenia.limitimadvance.ContactsTest.tar;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import com.ralrenia.util.SakMsg;

/** The group screen, creating a group and finding one to join, through the real screens against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class GroupTest extends StandInTestBase {

	/**
	 * Returns -1 while the list has no adapter, so callers can tell a group not yet loaded from an
	 * empty one.
	 */
	static int members(GroupActivity g) {
		ListView lv = (ListView) g.findViewById(R.id.group_list);
		return lv.getAdapter() == null ? -1 : lv.getAdapter().getCount();
	}

	@Test
	public void ownerSeesMembersAndRenamesTheGroup() throws Exception {
		LoginBean alice = login("alice", "alice123");
		ImActivity im = chat(alice, tar(10010, "测试群", 2));
		im.findViewById(R.id.im_user).performClick();
		GroupActivity g = follow(im, GroupActivity.class);
		// Both the name and three members must appear before any edit starts, so the edits act on
		// a loaded screen.
		waitUntil(() -> text(g, R.id.group_text1).equals("测试群") && members(g) == 3, 10000);

		g.findViewById(R.id.group_text1).performClick();
		ChangeNameActivity n = follow(g, ChangeNameActivity.class);
		type(n, R.id.editText1, "新名字");
		n.findViewById(R.id.button1).performClick();
		answer(g, n);
		waitUntil(() -> text(g, R.id.group_text1).equals("新名字"), 10000);

		g.findViewById(R.id.group_text2).performClick();
		ChangeSignActivity s = follow(g, ChangeSignActivity.class);
		type(s, R.id.editText1, "周末聚会");
		s.findViewById(R.id.button1).performClick();
		answer(g, s);
		waitUntil(() -> text(g, R.id.group_text2).equals("周末聚会"), 10000);

		// The new screen is given an empty name, so both texts can only come from reloaded group
		// data.
		GroupActivity again = open(GroupActivity.class, alice, tar(10010, "", 2));
		waitUntil(() -> text(again, R.id.group_text1).equals("新名字") && text(again, R.id.group_text2).equals("周末聚会"), 10000);
	}

	@Test
	public void ownerKicksAMember() throws Exception {
		GroupActivity g = open(GroupActivity.class, login("alice", "alice123"), tar(10010, "", 2));
		waitUntil(() -> members(g) == 3, 10000);
		ListView lv = (ListView) g.findViewById(R.id.group_list);
		// getView(2, null, lv) inflates a fresh row for the third member instead of using an
		// on-screen child; long-clicking it raises the confirm dialog whose positive button is
		// pressed next.
		lv.getAdapter().getView(2, null, lv).findViewById(R.id.item_linear1).performLongClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The member count dropping from 3 to 2 is the only sign of success.
		waitUntil(() -> members(g) == 2, 10000);
	}

	@Test
	public void aMemberWhoIsNotTheOwnerCannotKick() throws Exception {
		GroupActivity g = open(GroupActivity.class, login("bob", "bob123"), tar(10010, "", 2));
		waitUntil(() -> members(g) == 3, 10000);
		ListView lv = (ListView) g.findViewById(R.id.group_list);
		lv.getAdapter().getView(2, null, lv).findViewById(R.id.item_linear1).performLongClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Bob is not the owner, so the same gesture ends in the toast SakMsg gives for code -101.
		waitUntil(() -> SakMsg.getMsg("-101").equals(ShadowToast.getTextOfLatestToast()), 10000);
		GroupActivity again = open(GroupActivity.class, login("alice", "alice123"), tar(10010, "", 2));
		// Alice reopening the group and still counting 3 shows the refused kick changed nothing on
		// the server.
		waitUntil(() -> members(again) == 3, 10000);
	}

	@Test
	public void ownerChangesTheGroupAvatar() throws Exception {
		File pic = new File(RuntimeEnvironment.getApplication().getCacheDir(), "pick.png");
		try (FileOutputStream out = new FileOutputStream(pic)) {
			// A 40 by 144 PNG is written into the cache directory to serve as the picked image.
			Bitmap.createBitmap(40, 144, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		Gallery.path = pic.getAbsolutePath();
		// Gallery.path is set before Gallery is registered as the provider for the authority
		// gallery, so the content uri returned below resolves through it.
		Robolectric.setupContentProvider(Gallery.class, "gallery");

		GroupActivity g = open(GroupActivity.class, login("alice", "alice123"), tar(10010, "", 2));
		waitUntil(() -> members(g) == 3, 10000);
		String before = g.tar.getImg();
		g.findViewById(R.id.group_img1).performClick();
		// Clicking the avatar asks for content through startActivityForResult; Robolectric only
		// records that, so the result is fed back by hand with receiveResult.
		Intent pick = shadowOf(g).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		shadowOf(g).receiveResult(pick, android.app.Activity.RESULT_OK,
				new Intent().setData(Uri.parse("content://gallery/images/1")));
		// The image string is taken before the pick, so any change in it shows the upload went
		// through.
		waitUntil(() -> !g.tar.getImg().equals(before), 10000);

		GroupActivity again = open(GroupActivity.class, login("alice", "alice123"), tar(10010, "", 2));
		// A reopened screen must reach the same image value, so the change was kept on the server.
		waitUntil(() -> again.tar.getImg().equals(g.tar.getImg()), 10000);
	}

	@Test
	public void createAGroupFromTheContactList() throws Exception {
		MainActivity m = MainTest.main("alice", "alice123", 4);
		m.findViewById(R.id.u_button4).performClick();
		CreateGroupActivity c = follow(m, CreateGroupActivity.class);
		type(c, R.id.editText1, "篮球群");
		c.findViewById(R.id.button1).performClick();
		answer(m, c);
		// The new group is matched by name in groupList, since its id is not known to the test.
		waitUntil(() -> m.groupList.stream().anyMatch(b -> b.getUserName().equals("篮球群")), 10000);
	}

	@Test
	public void findAGroupNearbyAndJoinIt() throws Exception {
		MainActivity m = MainTest.main("dave", "dave123", 0);
		m.findViewById(R.id.u_link).performClick();
		AddGroupActivity a = follow(m, AddGroupActivity.class);
		ListView lv = (ListView) a.findViewById(R.id.gl_list1);
		waitUntil(() -> lv.getAdapter() != null, 10000);
		// Exactly one group is listed nearby, and its row is built with getView to read its name.
		assertEquals(1, lv.getAdapter().getCount());
		View row = lv.getAdapter().getView(0, null, lv);
		assertEquals("测试群", ((TextView) row.findViewById(R.id.item_name)).getText().toString());
		row.findViewById(R.id.item_linear1).performLongClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		// The join screen's result carries guid 10001, checked before answer(m, a) is called.
		assertEquals("10001", shadowOf(a).getResultIntent().getStringExtra("guid"));
		answer(m, a);
		// The join counts as complete once group 10010 appears in dave's groupList.
		waitUntil(() -> MainTest.uids(m.groupList).contains(10010L), 10000);
	}
}
