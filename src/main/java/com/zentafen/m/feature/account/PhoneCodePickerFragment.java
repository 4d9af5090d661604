/*
 * Shows a full-height bottom dialog listing phone dialing codes and reports the user's choice to a
 * ResultCallback. onCreate builds the list from the PhoneCodeInfo in the arguments, or from
 * AppConfig when none was passed; all codes are sorted and any common codes are placed ahead of
 * them. onViewCreated hands that same list to the section decoration and to the adapter, so
 * onCreate must have filled it first. Tapping a row, or the close button, dismisses the dialog and
 * then calls onResult or onCancel. show and dismiss report visibility changes to
 * FragmentVisibility.
 */
package com.zentafen.m.feature.account;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zentafen.m.R;
import com.zentafen.m.common.base.FragmentVisibility;
import com.zentafen.m.tool.PhoneCodeComparator;
import com.zentafen.app.util.AppConfig;
import com.zentafen.m.view.SideIndexBar;
import com.calneno.common.util.ScreenUtil;
import com.calneno.common.util.AppContextHolder;
import com.calneno.common.util.statusbar.StatusBarUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class PhoneCodePickerFragment extends AppCompatDialogFragment implements View.OnClickListener, SideIndexBar.OnIndexChangeListener {

    /**
     * Read from the "anim" argument in onCreate; onCreateDialog then applies either animStyle or
     * no window animation.
     */
    private boolean animated = false;
    private int animStyle = R.style.AnimBottom;

    /**
     * Holds the common codes first, in the map's iteration order, followed by every code sorted by
     * PhoneCodeComparator; row positions in the adapter index into this list.
     */
    private List<PhoneCode> phoneCodes;

    private ImageView closeButton;
    private PhoneCodeAdapter adapter;
    private LinearLayoutManager layoutManager;
    private RecyclerView recyclerView;
    private ResultCallback<PhoneCode> listener;
    private SideIndexBar sideIndexBar;
    private TextView overlayText;

    private void onItemClick(final View view, final int position, Object... args) {
        // Position indexes phoneCodes directly. This holds only because the adapter's setData
        // received this same list.
        selectCode(position, phoneCodes.get(position));
    }


    /**
     * When phoneCodeInfo is null the key is left out, so onCreate falls back to
     * AppConfig.getPhoneCodeInfo(true).
     */
    public static PhoneCodePickerFragment newInstance(PhoneCodeInfo phoneCodeInfo, boolean animated) {
        PhoneCodePickerFragment fragment = new PhoneCodePickerFragment();
        Bundle bundle = new Bundle();
        bundle.putBoolean("anim", animated);
        if (phoneCodeInfo!=null) {
            bundle.putSerializable("phone_code_info", phoneCodeInfo);
        }
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * The position argument is ignored; the adapter scrolls by section label alone.
     */
    @Override
    public void onIndexChanged(CharSequence index, int position) {
        adapter.scrollToSection(index);
    }

    /**
     * The dialog is dismissed before the listener is told, in both branches. A negative position
     * or a null code counts as a cancel. With no listener set, nothing is reported.
     */
    public void selectCode(int position, PhoneCode phoneCode) {
        dismiss();
        if (listener != null) {
            if (position < 0 || phoneCode == null) {
                listener.onCancel();
            } else {
                listener.onResult(position, phoneCode);
            }
        }
    }

    /**
     * Pairs with show, which calls notifyHidden before the dialog appears.
     */
    @Override
    public void dismiss() {
        FragmentVisibility.notifyShown(this);
        super.dismiss();
    }

    public void setListener(ResultCallback<PhoneCode> listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.closeIv) { // 点击关闭，不选择任何地区
            // Passing -1 and null routes the close button to listener.onCancel.
            selectCode(-1, null);
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The style must be set here, before onCreateDialog builds the dialog from it.
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.ZDialog_MatchParent_Bottom);

        Bundle bundle = getArguments();
        PhoneCodeInfo phoneCodeInfo = null;
        if (bundle != null) {
            animated = bundle.getBoolean("anim");
            phoneCodeInfo = (PhoneCodeInfo) bundle.getSerializable("phone_code_info");
        }

        if (phoneCodeInfo == null) {
            phoneCodeInfo = AppConfig.getPhoneCodeInfo(true);
        }
        // 获取国家地区编码失败，丢弃Fragment
        if (phoneCodeInfo == null) {
            // Dismisses early and leaves phoneCodes null when no code table can be obtained.
            this.dismiss();
            return;
        }
        HashMap<String, PhoneCode> phoneCodeHashMap = phoneCodeInfo.getPhoneCodes();
        if (phoneCodeHashMap == null || phoneCodeHashMap.isEmpty()) {
            this.dismiss();
            return;
        }
        // The values are copied into a new list, so sorting does not touch the map.
        phoneCodes = new ArrayList<>(phoneCodeHashMap.values());
        Collections.sort(phoneCodes, new PhoneCodeComparator());

        HashMap<String, PhoneCode> commonPhoneCodeHashMap = phoneCodeInfo.getCommonPhoneCodes();
        if (commonPhoneCodeHashMap != null && !commonPhoneCodeHashMap.isEmpty()) {
            // Inserting at index 0 puts the common codes on top; for example, 3 common codes and
            // 200 codes in total give 203 rows, with rows 0 to 2 being the common ones.
            phoneCodes.addAll(0, commonPhoneCodeHashMap.values());
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        Window window = dialog.getWindow();
        if (window != null) {
            window.getDecorView().setPadding(0, 0, 0, 0);
            // Full width, with a height of the screen minus the status bar (for example 2400 − 80
            // = 2320 px), so the dialog ends just below the status bar.
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ScreenUtil.getDisplayMetrics().heightPixels - StatusBarUtils.getStatusBarHeight(AppContextHolder.getContext()));
            if (animated) {
                window.setWindowAnimations(animStyle);
            } else {
                window.setWindowAnimations(0);
            }
        }
        return dialog;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_phone_code_picker, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        recyclerView = (RecyclerView) view.findViewById(R.id.RecyclerView);
        // 创建对象 布局管理器 并设置到recyclerView
        layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setHasFixedSize(true);
        // The decoration receives the same list as the adapter, so section headers line up with
        // rows; index 0 puts it first among the decorations.
        recyclerView.addItemDecoration(new SectionItemDecoration(getActivity(), phoneCodes), 0); // 设置 悬浮分隔线
        adapter = new PhoneCodeAdapter(getActivity());
        adapter.setOnItemClickListener(this::onItemClick);
        // The adapter is given the same layout manager that the RecyclerView uses.
        adapter.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
        adapter.setData(phoneCodes);
        overlayText = (TextView) view.findViewById(R.id.tv_overlay);
        sideIndexBar = (SideIndexBar) view.findViewById(R.id.SideIndexBar);
        // 用隐藏的TextView显示被选中的索引
        sideIndexBar.setOverlayView(overlayText).setOnIndexChangeListener(this);
        closeButton = (ImageView) view.findViewById(R.id.closeIv);
        closeButton.setOnClickListener(this);
    }

    @Override
    public int show(FragmentTransaction transaction, String tag) {
        // The notification is sent before super.show adds the dialog.
        FragmentVisibility.notifyHidden(this);
        return super.show(transaction, tag);
    }
}
