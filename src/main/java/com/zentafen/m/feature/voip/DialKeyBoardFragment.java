/*
 * Keypad screen for sending DTMF tones during a call, laid out as a 3-column grid of twelve keys.
 * Each press sends the tone, appends the key to the displayed digits and saves the string as the
 * call state's call command. The top line shows the saved digits, the running call timer, or a
 * "calling" text, depending on the call state when the view is created. Minimize goes back to the
 * previous screen, and hang-up ends the call.
 */
package com.zentafen.m.feature.voip;

import android.graphics.Rect;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zentafen.m.R;
import com.calneno.common.util.DensityUtils;
import com.calneno.common.util.statusbar.StatusBarUtils;
import com.calneno.common.widget.recyclerview.BaseRecyclerAdapter;

import java.util.ArrayList;
import java.util.List;

public class DialKeyBoardFragment extends BaseVOIPFragment implements View.OnClickListener {
    private RecyclerView keyPadView;
    private ImageView minimizeButton;
    private ImageView hangUpButton;
    private TextView numberView;
    private Chronometer callTimer;

    public static DialKeyBoardFragment newInstance() {
        return new DialKeyBoardFragment();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_dial_key_board;
    }

    /**
     * The timer is always made visible, but it is started and the number hidden only for an active
     * call.
     */
    public void showCallTimer() {
        callTimer.setVisibility(View.VISIBLE);
        if (getCallController().getCallState().isActive()) {
            numberView.setVisibility(View.GONE);
            callTimer.setBase(getCallController().getCallState().getStartTime());
            callTimer.start();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.call_minimize_iv:
                //返回通话界面
                callTimer.stop();
                getVoipActivity().onBackPressed();
                break;
            case R.id.call_hand_up_iv:
                //挂断
                getCallController().onUserAction();
                callTimer.stop();
                getVoipActivity().closeCall(true);
                break;
            default:
                break;
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);
        View topContainer = view.findViewById(R.id.top_container);
        int paddingTop = topContainer.getPaddingTop() + StatusBarUtils.getStatusBarHeight(getContext().getApplicationContext());
        topContainer.setPadding(topContainer.getPaddingLeft(), paddingTop, topContainer.getPaddingRight(), topContainer.getPaddingBottom());

        minimizeButton = (ImageView) view.findViewById(R.id.call_minimize_iv);
        minimizeButton.setOnClickListener(this);
        hangUpButton = (ImageView) view.findViewById(R.id.call_hand_up_iv);
        hangUpButton.setOnClickListener(this);
        numberView = (TextView) view.findViewById(R.id.call_number);
        callTimer = (Chronometer) view.findViewById(R.id.chronometer);
        // With no saved digits, an active call shows the timer and an inactive one shows the
        // "calling" text; saved digits always replace both.
        if (TextUtils.isEmpty(getCallController().getCallState().getCallCommand())) {
            if (getCallController().getCallState().isActive()) {
                numberView.setVisibility(View.GONE);
                callTimer.setVisibility(View.VISIBLE);
                callTimer.setBase(getCallController().getCallState().getStartTime());
                callTimer.start();
            } else {
                numberView.setVisibility(View.VISIBLE);
                numberView.setText(getResources().getString(R.string.calling));
            }
        } else {
            numberView.setText(getCallController().getCallState().getCallCommand());
            callTimer.setVisibility(View.GONE);
            numberView.setVisibility(View.VISIBLE);
        }

        keyPadView = (RecyclerView) view.findViewById(R.id.call_recyle_view);
        // Vertical scrolling is turned off so the grid stays a fixed keypad.
        GridLayoutManager layoutManager = new GridLayoutManager(getContext(), 3) {
            @Override
            public boolean canScrollVertically() {
                return false;
            }
        };
        keyPadView.setLayoutManager(layoutManager);
        keyPadView.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                // Every key gets 15dp on both sides, and all rows but the last get a 15dp bottom
                // gap; with 12 keys there are ceil(12/3) = 4 rows, so position 8 (row 2) gets a
                // gap, while position 9 ("*", row 3) does not.
                int position = parent.getChildAdapterPosition(view);
                int listSize = parent.getAdapter().getItemCount();
                int row = (int) Math.ceil(listSize / 3.0);
                int currentRaw = (int) Math.floor(position / 3.0);
                int padding = DensityUtils.dp2px(15);

                outRect.left = padding;
                outRect.right = padding;
                if (currentRaw < row - 1) {
                    outRect.bottom = padding;
                }
            }
        });
        final BaseRecyclerAdapter<String> adapter = new KeyPadAdapter(getContext());
        keyPadView.setAdapter(adapter);

        // Keys run 1 to 9, then "*", "0", "#", which fill the four rows in phone order.
        final List<String> keys = new ArrayList<>();
        for (int i = 1; i < 10; i++) {
            keys.add(String.valueOf(i));
        }
        keys.add("*");
        keys.add("0");
        keys.add("#");
        adapter.setData(keys);
        adapter.setOnItemClickListener(new BaseRecyclerAdapter.OnItemClickListener() {

            @Override
            public void onItemClick(View v, int index, Object... adapterUUId) {
                // Pressing a key also stops and hides the timer, and it appends the key to the
                // trimmed text on screen.
                getCallController().sendDtmf(keys.get(index));
                callTimer.stop();
                callTimer.setVisibility(View.GONE);
                String number = numberView.getText().toString().trim() + keys.get(index);
                numberView.setText(number);
                numberView.setVisibility(View.VISIBLE);
                // Saving the string lets the digits reappear when this screen is rebuilt.
                getCallController().getCallState().setCallCommand(number);
                getCallController().onUserAction();
            }
        });
    }

}
