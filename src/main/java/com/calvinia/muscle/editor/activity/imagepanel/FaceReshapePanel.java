/*
 * Runs the face reshape editing panel: two horizontal menus pick a feature (a top menu and its
 * sub-menu), a seek bar sets that feature's strength for the selected face, and a small toggle
 * with a left/right/whole picker limits the edit to half of the face. Strengths live in per-face
 * float arrays inside the current face round from RoundPool, indexed by FaceReshapeType ordinal,
 * with 0.5 as the neutral point. Every committed change pushes a FuncStep snapshot of the round
 * onto editSteps, and undo, redo and step callbacks copy those snapshots back into the pool before
 * refreshing the menus and seek bar. The seek bar, toggle and picker are added to the activity's
 * layout when the panel finishes showing and removed when it closes, so the helpers that touch
 * them must run only in between.
 */
package com.calvinia.muscle.editor.activity.imagepanel;

import android.util.ArrayMap;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;
import androidx.viewbinding.ViewBinding;

import com.prilaren.album.view.SmartRecyclerView;
import com.prilaren.album.view.SmoothLinearLayoutManager;
import com.calvinia.muscle.editor.R;
import com.calvinia.muscle.editor.adapter.MenuAdapter;
import com.calvinia.muscle.editor.adapter.SelectableListAdapter;
import com.calvinia.muscle.editor.adapter.TextDrawableAdapter;
import com.calvinia.muscle.editor.bean.FaceMenuBean;
import com.calvinia.muscle.editor.bean.MenuBean;
import com.calvinia.muscle.editor.bean.Tutorials;
import com.calvinia.muscle.editor.binding.FacePanelBinding;
import com.calvinia.muscle.editor.bitmap.detect.FaceDataManager;
import com.calvinia.muscle.editor.bitmap.reshape.FaceReshapeType;
import com.calvinia.muscle.editor.config.EventReporter;
import com.calvinia.muscle.editor.helper.ListHelper;
import com.calvinia.muscle.editor.model.EditStatus;
import com.calvinia.muscle.editor.model.image.EditRound;
import com.calvinia.muscle.editor.model.image.FuncStep;
import com.calvinia.muscle.editor.model.image.RoundFaceInfo;
import com.calvinia.muscle.editor.model.image.RoundPool;
import com.calvinia.muscle.editor.model.image.RoundStep;
import com.calvinia.muscle.editor.util.ScreenUtils;
import com.calvinia.muscle.editor.util.ThreadUtils;
import com.calvinia.muscle.editor.view.AdjustSeekBar;
import com.calvinia.muscle.editor.view.HalfFaceSelectView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Edit type 1 ties this panel to the FuncStep and RoundStep entries it creates and to the steps it
 * reacts to in onStepsChanged and onStepChanged.
 */
public class FaceReshapePanel extends FaceDetectPanel<RoundFaceInfo> {

    /**
     * Top-level menus, filled by ListHelper in initRecyclers; stays null until the view is
     * created, which is why computeUsedMenus and onHide check that state first.
     */
    private List<MenuBean> menuBeans;
    private SmartRecyclerView menuRecycler;
    private SmartRecyclerView subMenuRecycler;
    private TextDrawableAdapter<MenuBean> menuAdapter;
    private MenuAdapter subMenuAdapter;
    /**
     * Currently selected top menu; its id is compared with FaceReshapeType ordinals, for example
     * the shape group.
     */
    private MenuBean selectedMenu;
    /**
     * Currently selected sub-menu; its id indexes the intensity arrays and the half-face memory,
     * and null means nothing is selected, which hides the seek bar.
     */
    private FaceMenuBean selectedFaceMenu;
    private AdjustSeekBar seekBar;
    private ImageView toggleButton;
    private HalfFaceSelectView facePicker;

    /**
     * Remembers, per top menu id, the sub-menu position last selected, so returning to a menu
     * restores it.
     */
    private final Map<Integer, Integer> positionMemory = new ArrayMap<>(8);
    /**
     * Despite its name, holds half-face modes rather than strengths: sub-menu id maps to face
     * index, which maps to mode 1, 2 or 3.
     */
    private final Map<Integer, Map<Integer, Integer>> intensityMemory = new HashMap<>();
    // 1: 整脸, 2: 左脸, 3: 右脸
    private int halfFaceMode = 1;
    /**
     * Result of the last computeUsedMenus call, true when any face in any round has a non-default
     * value on a pro sub-menu; isBlocking returns it.
     */
    private boolean hasModifiedFaces;

    public FaceReshapePanel(ImageEditActivity activity) {
        super(activity);
    }

    /**
     * Scrolls gently when the user tapped the item and jumps when selection came from code, then
     * loads the chosen menu's sub-items and resizes their margins to the screen width.
     */
    private final SelectableListAdapter.OnItemSelectListener<MenuBean> menuSelectListener = (pos, item, fromUser) -> {
        if (fromUser) {
            menuRecycler.smartShow(pos);
        } else {
            menuRecycler.scrollToMiddleQuickly(pos);
        }
        selectedMenu = item;
        List<MenuBean> list = item.subMenuBeans;
        subMenuAdapter.replaceData(list, false);
        subMenuAdapter.adjustMarginToWidth(activity, ScreenUtils.getScreenWidth());
        // The shape group selects the sub-item matching the face's stored shapeMode instead of the
        // remembered position, because only one shape can be active per face.
        if (selectedMenu.id == FaceReshapeType.RESHAPE_TYPE_SHAPE.ordinal()) {
            restoreShapeMenu();
            updateSeekBar();
        } else {
            Integer memoryPosition = positionMemory.get(selectedMenu.id);
            // With no remembered position the first sub-item (position 0) is selected.
            int position = memoryPosition != null ? memoryPosition : 0;
            subMenuAdapter.callSelectPosition(position);
        }
        return true;
    };

    /**
     * Shows the switch tip for slot 0 and zooms onto the face now stored in
     * EditStatus.selectedFace.
     */
    private void resetSelection() {
        super.showSwitchTip(0);
        zoomToIndex(0, EditStatus.selectedFace);
    }

    private void hideFacePicker() {
        if (facePicker != null && facePicker.getVisibility() == View.VISIBLE) {
            facePicker.setVisibility(View.INVISIBLE);
        }
    }

    private void refreshShapeState() {
        restoreShapeMenu();
        updateSeekBar();
    }

    /**
     * Points the color renderer at the round currently being edited.
     */
    private void syncFaceSelection() {
        multiRenderer.getColorRenderer().setRoundId(getCurrentId());
    }

    /**
     * Recomputes pro usage, lets the activity refresh its pro prompt, and redraws sub-menu badges
     * only while the panel is visible.
     */
    private void refreshIntensityUi() {
        hasModifiedFaces = computeUsedMenus();
        activity.updateProPopup();
        if (subMenuAdapter != null && isVisible()) {
            subMenuAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Handles a sub-menu pick: restores the half-face mode remembered for this item and face,
     * hides the picker, remembers the position, and for a user-chosen shape stores it on the face
     * and records an undo step.
     */
    private final SelectableListAdapter.OnItemSelectListener<MenuBean> subMenuListener = new SelectableListAdapter.OnItemSelectListener<MenuBean>() {
        @Override
        public boolean onItemSelect(int pos, MenuBean item, boolean fromUser) {
            if (fromUser) {
                subMenuRecycler.smartShow(pos);
            } else if (!subMenuRecycler.isSmoothScrolling()) {
                subMenuRecycler.smartShowQuickly(pos);
            }
            selectedFaceMenu = (FaceMenuBean) item;
            // Needs initToggleButton to have run, since setHalfFaceMode writes to the toggle and
            // picker views.
            setHalfFaceMode(getIntensityOrDefault(selectedFaceMenu.id, EditStatus.selectedFace));
            onShapeSelectionChanged();
            facePicker.setVisibility(View.INVISIBLE);
            positionMemory.put(selectedMenu.id, pos);
            showShapeSelectTip();
            // Shape items are stored as a mode, not as a strength, so they are pushed to history
            // here instead of on seek bar release.
            if (isShapeType(selectedFaceMenu.id) && fromUser) {
                setShapeMode(selectedFaceMenu.id);
                pushUndoStep();
            }
            updateSeekBar();
            notifyParent();

            if (selectedMenu != null) {
                // Reports a click event named after both the top menu and the picked sub-item.
                EventReporter.reportPlainEvent(
                        "manlook_gp_photo",
                        String.format("p_face_reshape_click_%s_%s", selectedMenu.innerName, item.innerName),
                        "1.1.0"
                );
            }
            return true;
        }
    };

    /**
     * Maps the stored strength back to a seek bar position; the bar stays hidden while no sub-item
     * is chosen or the sub-menu row is not shown.
     */
    private void updateSeekBar() {
        if (selectedFaceMenu == null) {
            seekBar.setVisibility(View.INVISIBLE);
            return;
        }
        seekBar.setVisibility(subMenuRecycler.isShown() ? View.VISIBLE : View.INVISIBLE);
        RoundFaceInfo.PersonFace face = getOrCreatePersonFace();
        float v;
        // Features without half-face support keep the same value on both sides, so the left array
        // is enough.
        if (!selectedFaceMenu.supportHalfFace) {
            v = face.leftIntensities[selectedFaceMenu.id];
        } else {
            switch (halfFaceMode) {
                case 1:
                    float x1 = face.leftIntensities[selectedFaceMenu.id];
                    // In whole-face mode, differing sides show the neutral 0.5; for example left
                    // 0.7 and right 0.3 put the bar at 0.
                    v = x1 == face.rightIntensities[selectedFaceMenu.id] ? x1 : 0.5f;
                    break;
                case 2:
                    v = face.leftIntensities[selectedFaceMenu.id];
                    break;
                case 3:
                    v = face.rightIntensities[selectedFaceMenu.id];
                    break;
                default:
                    v = 0.5f;
            }
        }
        // Neutral 0.5 gives progress 0; values above 0.5 give positive progress scaled by
        // getAbsoluteMax().
        int progress = (int) ((v - 0.5f) * seekBar.getAbsoluteMax());
        seekBar.setProgress(progress, false);
    }

    /**
     * Only acts in the shape group: reselects the face's stored shape in the sub-menu, falling
     * back to natural for unknown values.
     */
    private void restoreShapeMenu() {
        if (selectedMenu != null && selectedMenu.id == FaceReshapeType.RESHAPE_TYPE_SHAPE.ordinal()) {
            int shapeMode = getOrCreatePersonFace().shapeMode;
            shapeMode = normalizeShape(shapeMode);
            selectedFaceMenu = (FaceMenuBean) subMenuAdapter.findAndSelectById(shapeMode);
            onShapeSelectionChanged();
        }
    }

    /**
     * Creates the seek bar only once per showing; removeSeekBarFromLayout nulls it so the next
     * showing builds a fresh one.
     */
    private void clearEditRoundSeekBar() {
        if (seekBar == null) {
            super.addSeekBarToLayout(seekBar = new AdjustSeekBar(activity, null, true, true));
            seekBar.setSeekBarListener(seekBarListener);
        }
    }

    /**
     * Builds the half-face toggle and picker once; the early return prevents adding duplicates
     * when the panel is shown again before removeViews runs.
     */
    private void initToggleButton() {
        if (toggleButton != null) {
            return;
        }
        ImageView btnReset = activity.getBinding().btnContrast;
        toggleButton = new ImageView(activity);

        toggleButton.setImageResource(R.drawable.btn_face_change_whole);
        ConstraintLayout.LayoutParams params = new ConstraintLayout.LayoutParams(
                ScreenUtils.dpToPx(36.0f), ScreenUtils.dpToPx(36.0f));
        // Both views are pinned above btnContrast and to the parent's end edge, since
        // ConstraintLayout's parent id is 0.
        params.bottomToTop = btnReset.getId();
        params.endToEnd = 0;
        params.setMarginEnd(ScreenUtils.dpToPx(14.0f));
        params.bottomMargin = ScreenUtils.dpToPx(6.0f);
        int index = activity.getContentLayout().indexOfChild(btnReset);
        // Inserting at btnContrast's child index places the toggle just before that button in
        // drawing order.
        activity.getContentLayout().addView(toggleButton, index, params);
        toggleButton.setVisibility(View.GONE);

        facePicker = new HalfFaceSelectView(activity);
        ConstraintLayout.LayoutParams params2 = new ConstraintLayout.LayoutParams(
                ConstraintLayout.LayoutParams.WRAP_CONTENT,
                ConstraintLayout.LayoutParams.WRAP_CONTENT);
        params2.bottomToTop = btnReset.getId();
        params2.endToEnd = 0;
        params2.setMarginEnd(ScreenUtils.dpToPx(12.0f));
        // A larger bottom margin than the toggle's places the picker above the toggle.
        params2.bottomMargin = ScreenUtils.dpToPx(41.0f);
        facePicker.setVisibility(View.GONE);
        activity.getContentLayout().addView(facePicker, index, params2);

        // The toggle only shows or hides the picker; the actual mode change comes through
        // onFacePicked.
        toggleButton.setOnClickListener(v -> {
            boolean show = !facePicker.isShown();
            facePicker.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
        });
        facePicker.setCallback(this::onFacePicked);

        onShapeSelectionChanged();
    }

    /**
     * Selects only the first menu; the loop exits after one pass and does nothing for an empty
     * list.
     */
    private void selectFirstMenuItem() {
        for (MenuBean menu : menuBeans) {
            menuAdapter.requestSelectItem(menu);
            break;
        }
    }

    /**
     * Converts progress to a strength: 0 gives 0.5 and getMax() gives 1.0, written to both sides
     * in whole-face mode or for features without half-face support, otherwise to the chosen side
     * only.
     */
    private void onIntensityChanged(int progress) {
        if (selectedFaceMenu == null) {
            return;
        }
        RoundFaceInfo.PersonFace face = getOrCreatePersonFace();
        float v = progress * 0.5f / seekBar.getMax() + 0.5f;
        if (halfFaceMode == 1 || !selectedFaceMenu.supportHalfFace) {
            face.leftIntensities[selectedFaceMenu.id] = v;
            face.rightIntensities[selectedFaceMenu.id] = v;
        } else {
            if (halfFaceMode == 2) {
                face.leftIntensities[selectedFaceMenu.id] = v;
            } else if (halfFaceMode == 3) {
                face.rightIntensities[selectedFaceMenu.id] = v;
            }
        }
        notifyParent();
    }

    /**
     * While dragging, each change is applied live, the picker is hidden at the start, and only the
     * release records an undo step and refreshes pro state, so a drag makes one history entry.
     */
    private final AdjustSeekBar.SeekBarListener seekBarListener = new AdjustSeekBar.SeekBarListener() {
        @Override
        public void onProgressChanged(AdjustSeekBar sb, int progress, boolean fromUser) {
            onIntensityChanged(progress);
        }

        @Override
        public void onStartTracking(AdjustSeekBar sb) {
            hideFacePicker();
        }

        @Override
        public void onStopTracking(AdjustSeekBar sb) {
            pushUndoStep();
            refreshIntensityUi();
        }
    };

    /**
     * The shape tip appears only once overall; the EditStatus flag is set before the toast so
     * later shape picks skip it.
     */
    private void showShapeSelectTip() {
        if (!EditStatus.showedFaceShapeSelectTip
                && selectedFaceMenu != null
                && isShapeType(selectedFaceMenu.id)) {
            EditStatus.setShowedFaceShapeSelectTip();
            showToast(true, getString(R.string.face_shape_select_tip));
        }
    }

    private void onShapeSelectionChanged() {
    }

    private void removeSeekBarFromLayout() {
        super.removeSeekBar(seekBar);
        seekBar = null;
    }

    /**
     * Keeps oval, rectangle, round and jawline as they are and turns every other value, including
     * natural and any non-shape id, into natural.
     */
    private int normalizeShape(int shapeMode) {
        if (shapeMode == FaceReshapeType.RESHAPE_TYPE_SHAPE_OVAL.ordinal()) {
            shapeMode = FaceReshapeType.RESHAPE_TYPE_SHAPE_OVAL.ordinal();
        } else if (shapeMode == FaceReshapeType.RESHAPE_TYPE_SHAPE_RECTANGLE.ordinal()) {
            shapeMode = FaceReshapeType.RESHAPE_TYPE_SHAPE_RECTANGLE.ordinal();
        } else if (shapeMode == FaceReshapeType.RESHAPE_TYPE_SHAPE_ROUND.ordinal()) {
            shapeMode = FaceReshapeType.RESHAPE_TYPE_SHAPE_ROUND.ordinal();
        } else if (shapeMode == FaceReshapeType.RESHAPE_TYPE_SHAPE_JAWLINE.ordinal()) {
            shapeMode = FaceReshapeType.RESHAPE_TYPE_SHAPE_JAWLINE.ordinal();
        } else {
            shapeMode = FaceReshapeType.RESHAPE_TYPE_SHAPE_NATURAL.ordinal();
        }
        return shapeMode;
    }

    /**
     * Removes the toggle and picker and nulls them so initToggleButton rebuilds them on the next
     * showing.
     */
    private void removeViews() {
        if (toggleButton != null) {
            activity.getContentLayout().removeView(toggleButton);
            toggleButton = null;
        }
        if (facePicker != null) {
            activity.getContentLayout().removeView(facePicker);
            facePicker = null;
        }
    }

    /**
     * True for exactly the five face-shape ids; other sub-items are strength features.
     */
    private boolean isShapeType(int selectedId) {
        return selectedId == FaceReshapeType.RESHAPE_TYPE_SHAPE_NATURAL.ordinal()
                || selectedId == FaceReshapeType.RESHAPE_TYPE_SHAPE_OVAL.ordinal()
                || selectedId == FaceReshapeType.RESHAPE_TYPE_SHAPE_RECTANGLE.ordinal()
                || selectedId == FaceReshapeType.RESHAPE_TYPE_SHAPE_ROUND.ordinal()
                || selectedId == FaceReshapeType.RESHAPE_TYPE_SHAPE_JAWLINE.ordinal();
    }

    /**
     * Reports the done event and then, if the current round exists, one event per sub-item per
     * face whose left strength is not 0.5, plus a summary event if any were found.
     */
    private void reportDoneEvents() {
        EventReporter.reportPlainEvent(
                "manlook_gp_photo",
                "p_face_reshape_done",
                "1.1.0"
        );

        boolean usedMulti = false;

        EditRound<RoundFaceInfo> round = RoundPool.getInstance().findFaceRound(getCurrentId());
        if (round == null) {
            return;
        }
        for (MenuBean menu : menuBeans) {
            if (menu.subMenuBeans == null) {
                continue;
            }
            for (MenuBean subMenu : menu.subMenuBeans) {
                for (RoundFaceInfo.PersonFace face : round.editInfo.personInfos) {
                    // Only the left side is checked, so a change made on the right half alone is
                    // not counted here.
                    if (Float.compare(face.leftIntensities[subMenu.id], 0.5f) == 0) {
                        continue;
                    }
                    usedMulti = true;
                    EventReporter.reportPlainEvent(
                            "manlook_gp_photo",
                            String.format("p_face_reshape_donewith_%s_%s", menu.innerName, subMenu.innerName),
                            "1.1.0"
                    );
                }
            }
        }
        if (usedMulti) {
            EventReporter.reportPlainEvent(
                    "manlook_gp_photo",
                    "p_face_reshape_donewithedit",
                    "1.1.0"
            );
        }
    }

    /**
     * Remembers the picked mode for the current sub-item and face, applies it, and hides the
     * picker after 1000 ms unless the panel became inactive.
     */
    private void onFacePicked(int which) {
        if (selectedFaceMenu != null) {
            setMapValue(selectedFaceMenu.id, EditStatus.selectedFace, which);
        }
        setHalfFaceMode(which);
        updateSeekBar();
        ThreadUtils.postDelayed(() -> {
            if (isInactive()) {
                return;
            }
            facePicker.setVisibility(View.INVISIBLE);
        }, 1000L);
    }

    /**
     * Returns the selected face's record in the current round, creating it on first edit with
     * arrays sized to every FaceReshapeType value so any menu id can index them.
     */
    private RoundFaceInfo.PersonFace getOrCreatePersonFace() {
        EditRound<RoundFaceInfo> round = getEditRound();
        RoundFaceInfo.PersonFace face = round.editInfo.findPersonFace(EditStatus.selectedFace);
        if (face == null) {
            face = new RoundFaceInfo.PersonFace();
            face.targetIndex = EditStatus.selectedFace;
            face.leftIntensities = new float[FaceReshapeType.values().length];
            face.rightIntensities = new float[FaceReshapeType.values().length];
            face.intensities2Default();
            // A new face inherits the shape currently chosen in the shape menu, or natural
            // otherwise.
            face.shapeMode = resolveShapeMode();
            round.editInfo.addPersonInfo(face);
        }
        return face;
    }

    /**
     * Keeps the mode, the toggle icon and the picker's highlight in step; requires the toggle and
     * picker to exist.
     */
    private void setHalfFaceMode(int mode) {
        halfFaceMode = mode;
        int iconId = faceIconFor(mode);
        toggleButton.setImageResource(iconId);
        facePicker.selectFace(mode);
    }

    /**
     * Mode 3 shows the right icon, 2 the left, and 1 or any other value the whole-face icon.
     */
    private int faceIconFor(int face) {
        switch (face) {
            case 3:
                return R.drawable.btn_face_change_right;
            case 2:
                return R.drawable.btn_face_change_left;
            case 1:
            default:
                return R.drawable.btn_face_change_whole;
        }
    }

    /**
     * Uses the current sub-item only when the shape group is open and a shape item is chosen;
     * otherwise natural.
     */
    private int resolveShapeMode() {
        if (selectedMenu != null
                && selectedMenu.id == FaceReshapeType.RESHAPE_TYPE_SHAPE.ordinal()
                && selectedFaceMenu != null
                && isShapeType(selectedFaceMenu.id)) {
            return selectedFaceMenu.id;
        }
        return FaceReshapeType.RESHAPE_TYPE_SHAPE_NATURAL.ordinal();
    }

    /**
     * Ignores ids that are not shapes, so strength items never overwrite shapeMode.
     */
    private void setShapeMode(int selectedId) {
        if (!isShapeType(selectedId)) {
            return;
        }
        getOrCreatePersonFace().shapeMode = selectedId;
    }

    /**
     * Must run after findViews, which supplies the two recyclers.
     */
    private void initRecyclers() {
        menuBeans = new ArrayList<>(6);
        ListHelper.addFaceReshapeMenus(menuBeans);

        menuAdapter = new TextDrawableAdapter<MenuBean>() {
            @Override
            protected int getDrawableRes(MenuBean item) {
                return item.iconId;
            }

            @Override
            protected String getLabel(MenuBean item) {
                return item.name;
            }
        };
        menuAdapter.setItemMargin(ScreenUtils.dpToPx(8.0f));
        menuAdapter.setItemWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        menuAdapter.setOnItemSelectListener(menuSelectListener);
        menuRecycler.setLayoutManager(new SmoothLinearLayoutManager(activity, RecyclerView.HORIZONTAL));
        ((SimpleItemAnimator) menuRecycler.getItemAnimator()).setSupportsChangeAnimations(false);

        menuRecycler.setAdapter(menuAdapter);
        menuAdapter.setData(menuBeans);

        subMenuAdapter = new MenuAdapter();
        subMenuAdapter.setFitWidth(true);
        subMenuAdapter.setShowProBadge(true);
        subMenuAdapter.setOnItemSelectListener(subMenuListener);
        subMenuRecycler.setLayoutManager(new SmoothLinearLayoutManager(activity, RecyclerView.HORIZONTAL));
        ((SimpleItemAnimator) subMenuRecycler.getItemAnimator()).setSupportsChangeAnimations(false);

        subMenuRecycler.setAdapter(subMenuAdapter);

        // Starts on the last menu; onShowComplete later requests the first one.
        selectLastMenu();
    }

    private void findViews() {
        menuRecycler = getBinding().rvMenus;
        subMenuRecycler = getBinding().rvTab;
    }

    /**
     * Records a snapshot of the current round, or null when the pool has none, with the face index
     * so undo can also restore which face was selected.
     */
    private void pushUndoStep() {
        EditRound<RoundFaceInfo> round = RoundPool.getInstance().findFaceRound(getCurrentId());
        EditRound<RoundFaceInfo> copy = round != null ? round.instanceCopy() : null;
        FuncStep step = new FuncStep(1, copy, EditStatus.selectedFace);
        editSteps.push(step);
        updateUndoRedo();
    }

    /**
     * Marks each sub-item used when the selected face in the current round differs from its
     * default, and returns true if any pro sub-item is non-default on any face in any round.
     */
    private boolean computeUsedMenus() {
        if (menuBeans == null) {
            return false;
        }
        List<EditRound<RoundFaceInfo>> roundList = RoundPool.getInstance().getFaceRoundList();
        List<RoundFaceInfo.PersonFace> personList = new ArrayList<>();

        RoundFaceInfo.PersonFace selectedPerson = null;
        for (EditRound<RoundFaceInfo> round : roundList) {
            // Only the current round supplies the selected face; all rounds contribute faces to
            // the pro check.
            if (round.id == getCurrentId()) {
                selectedPerson = round.editInfo.findPersonFace(EditStatus.selectedFace);
            }
            List<RoundFaceInfo.PersonFace> personInfos = round.editInfo.personInfos;
            personList.addAll(personInfos);
        }

        // 重置各菜单的 used 状态，并判断是否有任意人脸编辑过 pro 菜单
        boolean unlockPro = false;
        for (MenuBean bean : menuBeans) {
            for (MenuBean menuBean : bean.subMenuBeans) {
                // 重置状态
                menuBean.used = false;
                if (selectedPerson != null) {
                    menuBean.used = !selectedPerson.isDefaultValue(menuBean.id);
                }
                // pro 菜单：判断是否有人脸编辑过它
                if (menuBean.pro && !unlockPro) {
                    String innerName = menuBean.innerName;
                    for (RoundFaceInfo.PersonFace personFace : personList) {
                        if (personFace.isDefaultValue(menuBean.id)) {
                            continue;
                        }
                        unlockPro = true;
                        break;
                    }
                }
            }
        }
        return unlockPro;
    }

    /**
     * Reports a save event for each sub-item and face whose two sides match and differ from the
     * default, plus one summary event if any matched.
     */
    private void reportSaveEvents() {
        List<EditRound<RoundFaceInfo>> roundList = RoundPool.getInstance().getFaceRoundList();
        if (roundList == null) {
            return;
        }
        boolean usedMulti = false;

        for (MenuBean bean : menuBeans) {
            if (bean.subMenuBeans == null) {
                continue;
            }
            for (MenuBean subMenu : bean.subMenuBeans) {
                for (EditRound<RoundFaceInfo> round : roundList) {
                    for (RoundFaceInfo.PersonFace face : round.editInfo.personInfos) {
                        // Faces whose left and right values differ for this item are skipped, so
                        // half-face-only edits are left out of these events.
                        if (face.leftIntensities[subMenu.id] != face.rightIntensities[subMenu.id]) {
                            continue;
                        }
                        if (face.isDefaultValue(subMenu.id)) {
                            continue;
                        }
                        usedMulti = true;
                        EventReporter.reportPlainEvent(
                                "manlook_gp_photo",
                                String.format("p_savewith_face_reshape_%s_%s", bean.innerName, subMenu.innerName),
                                "1.1.0"
                        );
                    }
                }
            }
        }
        if (usedMulti) {
            EventReporter.reportPlainEvent(
                    "manlook_gp_photo",
                    "p_savewith_face_reshape",
                    "1.1.0"
            );
        }
    }

    /**
     * Walks the whole list to keep the last element; an empty list leaves the adapters untouched.
     */
    private void selectLastMenu() {
        MenuBean select = null;
        for (MenuBean menu : menuBeans) {
            select = menu;
        }
        if (select == null) {
            return;
        }
        menuAdapter.selectItem(select);
        subMenuAdapter.setData(select.subMenuBeans);
    }

    /**
     * Returns the stored half-face mode for this sub-item and face, storing and returning 1, whole
     * face, the first time a pair is asked for.
     */
    private int getIntensityOrDefault(int targetId, int personIndex) {
        Map<Integer, Integer> map = intensityMemory.get(targetId);
        if (map == null) {
            map = new HashMap<>();
            intensityMemory.put(targetId, map);
        }
        Integer integer = map.get(personIndex);
        if (integer == null) {
            integer = 1;
            map.put(personIndex, integer);
        }
        return integer;
    }

    @Override
    protected View getCancelView() {
        return getBinding().ivCancel;
    }

    @Override
    protected View getConfirmView() {
        return getBinding().ivDone;
    }

    @Override
    protected View getExtraView() {
        return getBinding().ivTutorial;
    }

    /**
     * Opens the faces tutorial while rectangle selection is active and the facial features
     * tutorial otherwise.
     */
    @Override
    protected void onExtraClick() {
        super.onExtraClick();
        activity.openTutorial(rectSelecting ? Tutorials.FACES : Tutorials.FACIAL_FEATURES);
    }

    @Override
    protected void cancelEditStep() {
        super.cancelEditStep();
        EventReporter.reportPlainEvent(
                "manlook_gp_photo",
                "p_face_reshape_back",
                "1.1.0"
        );
    }

    @Override
    protected void onBeforeConfirm() {
        super.onBeforeConfirm();
        reportDoneEvents();
    }

    protected FacePanelBinding getBinding() {
        return (FacePanelBinding) binding;
    }

    @Override
    protected ViewBinding createBinding(LayoutInflater inflater, ViewGroup container) {
        return FacePanelBinding.inflate(inflater, container, false);
    }

    /**
     * View lookup must come before initRecyclers, which uses the recyclers it fills in.
     */
    @Override
    protected void onViewCreated() {
        super.onViewCreated();
        findViews();
        initRecyclers();
    }

    /**
     * Applies the step from editSteps.prev(), then refreshes buttons, pro state, shape selection,
     * seek bar and rendering in that order.
     */
    @Override
    public void onRedo() {
        applyFuncStep(editSteps.prev());
        updateUndoRedo();
        refreshIntensityUi();
        refreshShapeState();
        notifyParent();
    }

    /**
     * The toggle, picker and seek bar are created first because setHalfFaceMode and updateSeekBar
     * dereference them, and refreshIntensityUi runs before the menu selection so badges are
     * current.
     */
    @Override
    protected void onShowComplete() {
        super.onShowComplete();
        initToggleButton();
        clearEditRoundSeekBar();
        updateUndoRedo();
        updateMultiIcon(0);
        refreshIntensityUi();
        selectFirstMenuItem();
        syncFaceSelection();
        runDetect(0);
        showTutorialOnce(Tutorials.FACIAL_FEATURES);
    }

    /**
     * Shows the detect dialog when no face data exists or its first value is 0; a first value
     * above 1 shows the image and a rectangle selector, otherwise the image is hidden, so a first
     * value of 1 hides it without the dialog.
     */
    private void setEditorTouchable(boolean init) {
        float[] boundingBox = FaceDataManager.getInstance().getFaceData(getCurrentId());
        boolean exist = boundingBox != null && boundingBox[0] > 1f;
        if (boundingBox == null || (boundingBox[0] == 0)) {
            createDetectDialog(0);
        }
        if (!exist) {
            activity.getImageView().setVisibility(View.GONE);
            zoomToFirst(0);
        } else {
            activity.getImageView().setVisibility(View.VISIBLE);
            createRectSelector(0, boundingBox, init);
        }
    }

    /**
     * Clears any existing face round for this id from the pool.
     */
    @Override
    protected void prepareForId(int id) {
        RoundPool.getInstance().deleteFaceRound(id);
    }

    /**
     * Switching to a different valid face restores that face's shape, its remembered half-face
     * mode for the current sub-item (or whole face when none is chosen), refreshes the UI and
     * records the switch as an undo step.
     */
    @Override
    protected void onRectSelected(int index) {
        zoomToIndex(0, index);
        if (index >= 0 && EditStatus.selectedFace != index) {
            EditStatus.selectedFace = index;
            restoreShapeMenu();
            if (selectedFaceMenu != null) {
                setHalfFaceMode(getIntensityOrDefault(selectedFaceMenu.id, index));
            } else {
                setHalfFaceMode(1);
            }
            refreshShapeState();
            refreshIntensityUi();
            pushUndoStep();
        }
    }

    /**
     * Removes every view this panel added to the activity and releases the color renderer's GL
     * resources.
     */
    @Override
    protected void onCloseRequest() {
        super.onCloseRequest();
        syncFaceSelection();
        removeViews();
        removeSeekBarFromLayout();
        multiRenderer.getColorRenderer().releaseOnGl();
    }

    @Override
    protected void onDetectComplete(boolean twiceDetect) {
        super.onDetectComplete(twiceDetect);
        setEditorTouchable(false);
    }

    /**
     * Each new round gets empty face info for the same id and is registered in the pool so later
     * lookups by id find it.
     */
    @Override
    protected EditRound<RoundFaceInfo> createRound(int id) {
        EditRound<RoundFaceInfo> round = new EditRound<>(id);
        round.editInfo = new RoundFaceInfo(id);
        RoundPool.getInstance().addFaceRound(round);
        return round;
    }

    /**
     * Applies the step from editSteps.next(), then refreshes the same state as onRedo.
     */
    @Override
    public void onUndo() {
        applyFuncStep(editSteps.next());
        updateUndoRedo();
        refreshIntensityUi();
        refreshShapeState();
        notifyParent();
    }

    /**
     * Leaving multi mode commits the pending edit before rebuilding the rectangle selector from
     * the current round's face data.
     */
    @Override
    protected void onMultiToggle(boolean isMulti) {
        if (isMulti) {
            deselectMulti();
        } else {
            float[] boundingBox = FaceDataManager.getInstance().getFaceData(getCurrentId());
            activity.commitCurrentEdit();
            createRectSelector(0, boundingBox, true);
        }
    }

    @Override
    public boolean isBlocking() {
        return hasModifiedFaces;
    }

    /**
     * Save events read menuBeans, which exists only once the view has been created.
     */
    @Override
    public void onHide() {
        super.onHide();
        if (isViewCreated()) {
            reportSaveEvents();
        }
    }

    /**
     * A null step means face 0; when hidden the index is only stored, and when visible the view
     * also zooms to it.
     */
    private void handleStepPerson(FuncStep step) {
        int person = step != null ? step.person : 0;
        if (person == EditStatus.selectedFace) {
            return;
        }
        if (!isVisible()) {
            EditStatus.selectedFace = person;
            return;
        }
        EditStatus.selectedFace = person;
        resetSelection();
    }

    private void setMapValue(int id, int index, int which) {
        Map<Integer, Integer> map = intensityMemory.get(id);
        if (map == null) {
            map = new HashMap<>();
            intensityMemory.put(id, map);
        }
        map.put(index, which);
    }

    /**
     * Without a snapshot there is nothing to restore, so the panel slides down instead.
     */
    private void applyFuncStep(FuncStep step) {
        handleStepPerson(step);
        if (step != null && step.round != null) {
            EditRound<RoundFaceInfo> round = step.castEditRound();
            updateRoundInfos(round);
        } else {
            slideDown();
        }
    }

    /**
     * Reloads the image of the previous step, or slides down if there is none, and drops the
     * undone step's round from the pool.
     */
    private void undoRoundStep(RoundStep step, RoundStep prevStep) {
        if (prevStep != null && prevStep.roundImage != null) {
            RoundStep.RoundImage roundImage = prevStep.roundImage;
            loadRoundImage(roundImage.path, roundImage.width, roundImage.height);
        } else {
            slideDown();
        }

        if (step.round != null) {
            RoundPool.getInstance().deleteFaceRound(step.round.id);
        }
    }

    /**
     * Expects the pool to hold a round with the snapshot's id and copies only the face list into
     * it.
     */
    private void updateRoundInfos(EditRound<RoundFaceInfo> round) {
        EditRound<RoundFaceInfo> editRound = RoundPool.getInstance().findFaceRound(round.id);
        editRound.editInfo.updatePersonInfos(round.editInfo.personInfos);
    }

    /**
     * Puts back the result of instanceCopy of the step's round, then reloads the step's image when
     * it has one.
     */
    private void redoRoundStep(RoundStep step) {
        if (step.round != null) {
            EditRound<RoundFaceInfo> round = step.castEditRound();
            RoundPool.getInstance().addFaceRound(round.instanceCopy());
        }
        if (step.roundImage != null) {
            RoundStep.RoundImage roundImage = step.roundImage;
            loadRoundImage(roundImage.path, roundImage.width, roundImage.height);
        }
    }

    /**
     * Steps of other edit types belong to other panels and are ignored.
     */
    @Override
    public void onStepsChanged(RoundStep step, RoundStep prevStep) {
        if (step.editType != 1) {
            return;
        }
        undoRoundStep(step, prevStep);
        refreshIntensityUi();
    }

    @Override
    public void onStepChanged(RoundStep step) {
        if (step.editType != 1) {
            return;
        }
        redoRoundStep(step);
        refreshIntensityUi();
    }

    /**
     * Clears the renderer's round id while a finger is down and restores the current one on
     * release.
     */
    @Override
    public void onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            multiRenderer.getColorRenderer().setRoundId(-1);
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            multiRenderer.getColorRenderer().setRoundId(getCurrentId());
        }
    }

    @Override
    public int getEditType() {
        return 1;
    }
}
