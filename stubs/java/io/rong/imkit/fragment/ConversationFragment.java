// Stand-in for RongCloud IMKit's ConversationFragment (io.rong.imkit.fragment): a private chat with
// the target in the activity's data URI (query "targetId"). Its view, built in code, lists the
// texts sent and has an input box and a send button; sending goes through RongIM.sendMessage.
package io.rong.imkit.fragment;

import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import io.rong.imkit.RongIM;
import io.rong.imlib.model.Message;
import io.rong.message.TextMessage;

public class ConversationFragment extends Fragment {
	/** View ids (outside the app's resource id range), for finding the views. */
	public static final int ID_MESSAGES = 0x0a0b0301;
	public static final int ID_INPUT = 0x0a0b0302;
	public static final int ID_SEND = 0x0a0b0303;

	private TextView tv_messages;
	private EditText et_input;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		LinearLayout root = new LinearLayout(getActivity());
		root.setOrientation(LinearLayout.VERTICAL);

		ScrollView sv = new ScrollView(getActivity());
		tv_messages = new TextView(getActivity());
		tv_messages.setId(ID_MESSAGES);
		int pad = (int) (8 * getResources().getDisplayMetrics().density);
		tv_messages.setPadding(pad, pad, pad, pad);
		sv.addView(tv_messages);
		root.addView(sv, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));

		LinearLayout bar = new LinearLayout(getActivity());
		bar.setOrientation(LinearLayout.HORIZONTAL);
		et_input = new EditText(getActivity());
		et_input.setId(ID_INPUT);
		bar.addView(et_input, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
		Button btn_send = new Button(getActivity());
		btn_send.setId(ID_SEND);
		btn_send.setText("发送");
		btn_send.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				send();
			}
		});
		bar.addView(btn_send);
		root.addView(bar, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));
		return root;
	}

	private void send() {
		String text = et_input.getText().toString();
		if (text.length() == 0) {
			return;
		}
		Uri data = getActivity().getIntent().getData();
		String targetId = data != null ? data.getQueryParameter("targetId") : null;
		Message sent = RongIM.getInstance().sendMessage(Message.obtain(targetId, TextMessage.obtain(text)));
		if (sent != null) {
			tv_messages.append(text + "\n");
		}
		et_input.setText("");
	}
}
