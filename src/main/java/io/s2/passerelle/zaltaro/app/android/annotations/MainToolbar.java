/*
 * Builds the stream screen's tool bar: it inflates a layout of buttons and reports colour picks,
 * draw tool picks and button taps to one ActionListener. Three click listeners hold the state. The
 * swatch listener sets selectedColor and restores the current tool mode, the draw tool listener
 * sets selectedDrawTool, and the toolbar listener toggles panels, selection and toolMode, then
 * calls updateButtonVisibility before notifying. The StreamActivity taken at construction supplies
 * session facts, and its toolbarStateChanged flag is raised before selection changes made in code.
 * The toolbar listener ignores every tap until setActionListener has been called.
 */
package io.s2.passerelle.zaltaro.app.android.annotations;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Build;
import android.text.SpannableStringBuilder;
import android.text.style.ImageSpan;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;

import com.google.ar.core.ArCoreApk;
import com.opentok.android.SubscriberKit;

import d.b.a.a.a.a.annotation.ArView;
import app.util.DeviceInfo;
import app.util.FontUtils;

import io.s2.passerelle.zaltaro.app.android.activity.StreamActivity;
import io.s2.passerelle.zaltaro.app.android.application.ZaltaRoApplication;
import io.s2.passerelle.zaltaro.app.android.bean.Theme;
import io.supportsquare.passerelle.zaltaro.R;

/**
 * Holds the inflated main_toolbar layout as its child, and keeps references to its buttons and to
 * the colour and draw tool popup panels.
 */
public class MainToolbar extends LinearLayout {
  private View rootView;
  private Theme theme;

  private RelativeLayout mainContainer;
  private RelativeLayout annotationToolbar;
  private TextView annotateText;
  private TextView zoomModeText;
  private ImageButton measureToggle;
  private ImageButton screenshotButton;
  private TextView freezeFrameText;
  private ImageButton screenShareButton;
  private ImageButton trackingButton;
  private TextView pointerToolText;
  private ImageButton pickerColorButton;
  private FrameLayout colorView;
  private LinearLayout colorToolbar;
  private TextView drawToolText;
  private TextView textToolText;
  private LinearLayout drawToolToolbar;
  private FrameLayout drawToolView;
  private ImageButton undoButton;
  private TextView clearText;
  private TextView measureDeleteText;
  private TextView measureSetFirstText;
  private TextView measureMoveDirectionText;
  private TextView measureResetText;

  private ActionListener actionListener;
  private StreamActivity activity;
  /**
   * Colour value, not a resource id. It stays 0 until comm mode in initViews, a swatch tap or
   * resetToolSelection assigns it.
   */
  private int selectedColor;
  /**
   * Last swatch passed to applyColorFilter. resetToolSelection reuses it to reapply the picked
   * colour.
   */
  private View lastSelectedView;
  /**
   * Set only in initViews. updateButtonVisibility reads it so the measure toggle can never
   * reappear where measuring was not allowed.
   */
  private boolean measureAvailable;
  /**
   * Null while pointer, text or measure mode is active, so setDrawMode and the draw button know no
   * shape is chosen.
   */
  private ArView.DrawTool selectedDrawTool = null;
  /**
   * Null until the first pointer, text, measure or draw-button tap. In that case the swatch
   * listener falls through to setDrawMode.
   */
  private ArView.ToolMode toolMode;
  /**
   * Copy of the theme colours with the three background colours scaled by Theme.adjustAlpha with
   * 0.8. Null when the application has no theme.
   */
  private Theme.Colors themeColors;
  /**
   * Captured once at construction, so later changes on the activity do not affect the annotate
   * button.
   */
  private final boolean canStream;


  /**
   * Starts from the mode default (blue in comm mode, orange otherwise), so a view id matching no
   * swatch keeps that default; each matching if then overrides it.
   */
  private OnClickListener colorClickListener = new OnClickListener() {
    @Override
    public void onClick(View v) {
      selectedColor = activity != null && activity.isInCommMode() ? getResources().getColor(R.color.picker_color_blue) : getResources().getColor(R.color.picker_color_orange);
      if (v.getId() == (R.id.picker_purple)) {
        selectedColor = getResources().getColor(R.color.picker_color_purple);
      }
      if (v.getId() == (R.id.picker_red)) {
        selectedColor = getResources().getColor(R.color.picker_color_red);
      }
      if (v.getId() == (R.id.picker_orange)) {
        selectedColor = getResources().getColor(R.color.picker_color_orange);
      }
      if (v.getId() == (R.id.picker_blue)) {
        selectedColor = getResources().getColor(R.color.picker_color_blue);
      }
      if (v.getId() == (R.id.picker_green)) {
        selectedColor = getResources().getColor(R.color.picker_color_green);
      }
      if (v.getId() == (R.id.picker_white)) {
        selectedColor = getResources().getColor(R.color.picker_color_white);
      }
      if (v.getId() == (R.id.picker_black)) {
        selectedColor = getResources().getColor(R.color.picker_color_black);
      }
      if (v.getId() == (R.id.picker_yellow)) {
        selectedColor = getResources().getColor(R.color.picker_color_yellow);
      }
      if (v.getId() == (R.id.picker_gray)) {
        selectedColor = getResources().getColor(R.color.picker_color_gray);
      }
      // Tints the colour picker button and deselects the other swatches. Example: tapping
      // picker_red after picker_blue tints the picker red and clears the blue swatch.
      applyColorFilter(v, selectedColor);

      // Flips the tapped swatch, so a second tap on the same swatch leaves it unselected although
      // its colour was still applied and reported.
      if (v.isSelected()) {
        v.setSelected(false);
      } else {
        v.setSelected(true);
      }

      if (actionListener != null) {
        actionListener.onColorChanged(selectedColor);
      }
      // Closes the palette, then returns to the mode that was active before it opened. Text mode
      // clicks the text button again, measure and pointer only reselect their buttons, and any
      // other mode goes to setDrawMode, which turns a null tool into FREE_HAND.
      colorView.setVisibility(GONE);
      pickerColorButton.setSelected(false);

      if (toolMode == ArView.ToolMode.TEXT) {
        selectTextTool();
      } else if (toolMode == ArView.ToolMode.MEASURE) {
        measureToggle.setSelected(true);
      } else if (toolMode == ArView.ToolMode.POINTER) {
        pointerToolText.setSelected(true);
      } else {
        setDrawMode(selectedDrawTool);
      }
    }
  };
  /**
   * Taps on the tool that is already selected do nothing, so the listener is not told the same
   * tool twice.
   */
  private OnClickListener drawToolClickListener = new OnClickListener() {
    @Override
    public void onClick(View v) {
      if (!v.isSelected()) {
        switch (v.getId()) {
          case R.id.tool_freehand:
            selectedDrawTool = ArView.DrawTool.FREE_HAND;
            break;
          case R.id.tool_line:
            selectedDrawTool = ArView.DrawTool.LINE;
            break;
          case R.id.tool_rectangle:
            selectedDrawTool = ArView.DrawTool.RECTANGLE;
            break;
          case R.id.tool_oval:
            selectedDrawTool = ArView.DrawTool.OVAL;
            break;
          case R.id.tool_star:
            selectedDrawTool = ArView.DrawTool.STAR;
            break;
          case R.id.tool_arrow:
            selectedDrawTool = ArView.DrawTool.ARROW;
            break;
          // Any child without a known tool id counts as FREE_HAND.
          default:
            selectedDrawTool = ArView.DrawTool.FREE_HAND;
            break;
        }
        v.setSelected(true);
        deselectOtherDrawTools(v);

        if (actionListener != null) {
          actionListener.onToolSelected(selectedDrawTool);
        }
        drawToolView.setVisibility(GONE);
        drawToolText.setSelected(true);
        // The free-hand choice shows the gesture icon on the draw button. Other tools copy their
        // own label so the button names the current shape. Children that are not TextViews leave
        // the label as it was.
        if (v.getId() == R.id.tool_freehand) {
          setDrawIcon();
        } else if (v instanceof TextView) {
          drawToolText.setText(((TextView) v).getText());
        }
      }
    }
  };
  /**
   * Nothing happens unless a listener is set and the activity says the toolbar is not locked.
   * Programmatic callOnClick calls are dropped in those cases too.
   */
  private OnClickListener toolbarClickListener = new OnClickListener() {
    @Override
    public void onClick(View v) {
      if (actionListener != null) {
        if (activity.isToolbarLocked()) {
          return;
        }
        // The colour and draw tool panels exclude each other: opening one hides the other, and
        // tapping the same button again hides it.
        if (v.getId() == R.id.picker_color) {
          drawToolView.setVisibility(GONE);
          if (colorView.getVisibility() == GONE) {
            colorView.setVisibility(VISIBLE);
          } else {
            colorView.setVisibility(GONE);
          }
        } else if (v.getId() == R.id.annotate) {
          // Closing the annotation toolbar also collapses both popup panels so none stays
          // floating.
          if (annotationToolbar.getVisibility() != VISIBLE) {
            annotationToolbar.setVisibility(VISIBLE);
          } else {
            annotationToolbar.setVisibility(GONE);
            drawToolView.setVisibility(GONE);
            colorView.setVisibility(GONE);
          }
        } else if (v.getId() == R.id.draw_tool) {
          colorView.setVisibility(GONE);
          if (drawToolView.getVisibility() == GONE) {
            drawToolView.setVisibility(VISIBLE);
          } else {
            drawToolView.setVisibility(GONE);
          }
        } else {
          colorView.setVisibility(GONE);
          drawToolView.setVisibility(GONE);
        }
        // Only non-toggle tools lose selection here. Toggles such as freeze or tracking keep their
        // state while other tools are picked.
        deselectOtherAnnotationTools(v);
        // These buttons are one-shot actions. They never stay selected, and resetToolSelection
        // clears tool selection and re-sends the current colour.
        if (v.getId() == R.id.screenshot || v.getId() == R.id.toggle_tracking || v.getId() == R.id.undo || v.getId() == R.id.clear || v.getId() == R.id.measure_delete || v.getId() == R.id.measure_setfirst || v.getId() == R.id.measure_reset) {
          resetToolSelection();
        } else {
          // Draw and colour picker buttons always end up selected, while the rest flip. Example:
          // tapping an already selected pointer button deselects it, yet toolMode is still set to
          // POINTER below.
          if (v.isSelected() && v.getId() != R.id.draw_tool && v.getId() != R.id.picker_color) {
            v.setSelected(false);
          } else {
            v.setSelected(true);
          }
          if (v.getId() == (R.id.pointer_tool)) {
            selectedDrawTool = null;
            toolMode = ArView.ToolMode.POINTER;
          } else if (v.getId() == (R.id.text_tool)) {
            selectedDrawTool = null;
            toolMode = ArView.ToolMode.TEXT;
          } else if (v.getId() == (R.id.toggle_measure_mode)) {
            // Turning measure off falls back to the pointer. selectPointerTool calls
            // pointerToolText.callOnClick, which re-enters this listener, so the listener receives
            // the pointer click before the measure one.
            if (!v.isSelected()) {
              resetToPointerTool();
            } else {
              selectedDrawTool = null;
              toolMode = ArView.ToolMode.MEASURE;
            }
          } else if (v.getId() == (R.id.toggle_freeze_frame)) {
            applyFreezeState(v.isSelected());
          } else if (v.getId() == (R.id.toggle_screen_share)) {
            applyScreenShareState(v.isSelected());
          } else if (v.getId() == (R.id.measure_move_direction)) {
            applyMoveDirectionState(v.isSelected());
          } else if (v.getId() == R.id.draw_tool && selectedDrawTool == null) {
            toolMode = ArView.ToolMode.PEN;
            selectedDrawTool = ArView.DrawTool.FREE_HAND;
          }
        }
        // Visibility is recomputed first, so the listener sees the final layout and the selection
        // state left after the flip.
        updateButtonVisibility();
        actionListener.onButtonClicked(v, v.isSelected());
      }
    }
  };

  public MainToolbar(Context context) {
    this(context, null);
  }

  public MainToolbar(Context context, @Nullable AttributeSet attrs) {
    this(context, attrs, 0);
  }

  /**
   * StreamActivity comes from its static getInstance, not from the context. canStream must be
   * assigned before initViews, which reads it.
   */
  public MainToolbar(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    activity = StreamActivity.getInstance();
    canStream = activity != null ? activity.canStream() : false;
    initViews();
  }

  /**
   * These buttons hold their own on and off state. deselectOtherAnnotationTools and
   * resetToolSelection skip them so a tool change never turns them off.
   */
  private boolean isToggleButton(View v) {
    return v.getId() == R.id.annotate || v.getId() == R.id.toggle_tracking || v.getId() == R.id.toggle_freeze_frame || v.getId() == R.id.toggle_screen_share || v.getId() == R.id.toggle_measure_mode
        || v.getId() == R.id.toggle_zoom_mode || v.getId() == R.id.measure_move_direction;
  }

  /**
   * Maps the four measure buttons to their hint strings. It returns true on every path, so each
   * long press is marked as handled even when no toast is shown.
   */
  private boolean showMeasureToast(View v) {
    int messageId;
    switch (v.getId()) {
      case R.id.measure_delete: messageId = R.string.measure_delete_toast; break;
      case R.id.measure_setfirst: messageId = R.string.measure_setfirst_toast; break;
      case R.id.measure_move_direction: messageId = R.string.measure_move_direction_toast; break;
      case R.id.measure_reset: messageId = R.string.measure_reset_toast; break;
      default: return true;
    }

    showToast(messageId);
    return true;
  }

  /**
   * From API 21 the label is one space covered by an ImageSpan of the gesture drawable, so only
   * the icon shows. Older versions use a glyph string from the icon font.
   */
  private void setDrawIcon() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      SpannableStringBuilder sb = new SpannableStringBuilder();
      sb.append(" ",
          new ImageSpan(getContext(), R.drawable.ic_gesture),
          0);
      drawToolText.setText(sb);
    } else {
      drawToolText.setText(getResources().getString(R.string.fa_icon_pencil));
    }
  }

  private void showToast(int messageId) {
    Toast.makeText(getContext(), messageId,
        Toast.LENGTH_SHORT).show();
  }

  /**
   * The passed swatch itself is left untouched. Only other swatches, matched by id, are
   * deselected.
   */
  private void applyColorFilter (View v, int color) {
    int colorCount = colorToolbar.getChildCount();
    lastSelectedView = v;
    pickerColorButton.setColorFilter(color);
    for (int i=0; i<colorCount; i++) {
      if (colorToolbar.getChildAt(i).getId()!=v.getId()){
        if (colorToolbar.getChildAt(i).isSelected()) colorToolbar.getChildAt(i).setSelected(false);
      }
    }
  }
  /**
   * Keeps one draw tool selected by clearing every other child with a different id.
   */
  private void deselectOtherDrawTools (View v) {
    int colorCount = drawToolToolbar.getChildCount();
    for (int i=0; i<colorCount; i++) {
      if (drawToolToolbar.getChildAt(i).getId()!=v.getId()){
        if (drawToolToolbar.getChildAt(i).isSelected()) drawToolToolbar.getChildAt(i).setSelected(false);
      }
    }
  }
  /**
   * The label and content description name what the next tap does: when frozen it shows the play
   * glyph and the unfreeze command text, otherwise pause and freeze.
   */
  private void applyFreezeState(boolean isSelected) {
    if (isSelected) {
      freezeFrameText.setText(getResources().getString(R.string.fa_icon_play_circle));
      freezeFrameText.setContentDescription(DeviceInfo.getCommandText(activity, R.string.hf_commands_unfreeze));
    } else {
      freezeFrameText.setText(getResources().getString(R.string.fa_icon_pause_circle));
      freezeFrameText.setContentDescription(DeviceInfo.getCommandText(activity, R.string.hf_commands_freeze));
    }
  }

  /**
   * Selected shows the vertical arrows glyph, unselected the horizontal one.
   */
  private void applyMoveDirectionState(boolean isSelected) {
    if (isSelected) {
      measureMoveDirectionText.setText(getResources().getString(R.string.fa_icon_arrows_v));
    } else {
      measureMoveDirectionText.setText(getResources().getString(R.string.fa_icon_arrows_h));
    }
  }

  /**
   * Selected shows the stop icon and stop command text, so the button offers to end the share in
   * progress.
   */
  private void applyScreenShareState(boolean isSelected) {
    if (isSelected) {
      screenShareButton.setImageResource(R.drawable.ic_stop_screen_share);
      screenShareButton.setContentDescription(DeviceInfo.getCommandText(activity, R.string.hf_commands_stop_screen_share));
    } else {
      screenShareButton.setImageResource(R.drawable.ic_start_screen_share);
      screenShareButton.setContentDescription(DeviceInfo.getCommandText(activity, R.string.hf_commands_start_screen_share));
    }
  }
  /**
   * Unlike resetToolSelection, this keeps v and all toggle buttons as they are.
   */
  private void deselectOtherAnnotationTools (View v) {
    int colorCount = annotationToolbar.getChildCount();
    for (int i=0; i<colorCount; i++) {
      View annotationButton = annotationToolbar.getChildAt(i);
      if (annotationButton.getId()!=v.getId() && annotationButton.isSelected() && !isToggleButton(annotationButton)){
        annotationButton.setSelected(false);
      }
    }
  }

  /**
   * Runs once from the constructor: inflate, look up views, apply device and session rules, fonts,
   * theme and listeners, then the initial selection. Later visibility is recalculated by
   * updateButtonVisibility.
   */
  private void initViews() {
    // Inflating with this as root attaches the layout and returns this view, so rootView lookups
    // search the whole toolbar.
    rootView = MainToolbar.inflate(getContext(), R.layout.main_toolbar, this);
    mainContainer = rootView.findViewById(R.id.main_toolbar_container);
    annotateText = mainContainer.findViewById(R.id.annotate);
    zoomModeText = mainContainer.findViewById(R.id.toggle_zoom_mode);
    measureToggle = mainContainer.findViewById(R.id.toggle_measure_mode);
    screenshotButton = mainContainer.findViewById(R.id.screenshot);
    freezeFrameText = mainContainer.findViewById(R.id.toggle_freeze_frame);
    screenShareButton = mainContainer.findViewById(R.id.toggle_screen_share);
    trackingButton = mainContainer.findViewById(R.id.toggle_tracking);
    annotationToolbar = rootView.findViewById(R.id.annotation_toolbar);

    // Without streaming the annotate button is hidden. On devices passing DeviceInfo's brand check
    // it is also hidden, but the annotation toolbar is forced open because it cannot be toggled.
    if (!canStream) {
      annotateText.setVisibility(GONE);
    } else if (DeviceInfo.isRealWearBrand()) {
      annotateText.setVisibility(GONE);
      annotationToolbar.setVisibility(VISIBLE);
    }

    boolean isInCommMode = activity != null && activity.isInCommMode();
    if (isInCommMode) {
      freezeFrameText.setVisibility(GONE);
    }

    pointerToolText = annotationToolbar.findViewById(R.id.pointer_tool);
    pickerColorButton = annotationToolbar.findViewById(R.id.picker_color);
    colorToolbar = rootView.findViewById(R.id.color_toolbar);
    colorView = rootView.findViewById(R.id.color_view);
    drawToolText = annotationToolbar.findViewById(R.id.draw_tool);
    drawToolToolbar = rootView.findViewById(R.id.draw_tool_toolbar);
    drawToolView = rootView.findViewById(R.id.draw_tool_view);
    textToolText = annotationToolbar.findViewById(R.id.text_tool);
    undoButton = annotationToolbar.findViewById(R.id.undo);
    clearText = annotationToolbar.findViewById(R.id.clear);

    // In comm mode the default colour is blue. setActionListener later sends this value to the
    // listener.
    if (isInCommMode) {
      selectedColor = getResources().getColor(R.color.picker_color_blue);
      pickerColorButton.setColorFilter(selectedColor);
    }
    measureDeleteText = annotationToolbar.findViewById(R.id.measure_delete);
    measureSetFirstText = annotationToolbar.findViewById(R.id.measure_setfirst);
    measureMoveDirectionText = annotationToolbar.findViewById(R.id.measure_move_direction);
    measureResetText = annotationToolbar.findViewById(R.id.measure_reset);
    // The icon font goes on both containers because many labels are glyph strings that render as
    // icons only in this typeface.
    Typeface font = FontUtils.loadTypeface(getContext(), "fonts/fontawesome-webfont.ttf");
    FontUtils.applyTypefaceToTree(mainContainer, font);
    FontUtils.applyTypefaceToTree(annotationToolbar, font);

    // Same tracking condition that updateButtonVisibility applies later.
    if (activity != null && (!activity.isTrackingSupported() || activity.isInCommMode())) {
      trackingButton.setVisibility(GONE);
    }

    if (DeviceInfo.isRealWearBrand()) {
      annotateText.setVisibility(GONE);
      pointerToolText.setVisibility(GONE);
      pickerColorButton.setVisibility(GONE);
      drawToolText.setVisibility(GONE);
      textToolText.setVisibility(GONE);
      zoomModeText.setVisibility(GONE);
      undoButton.setVisibility(GONE);
    }

    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
      screenShareButton.setVisibility(GONE);
    }

    // Measuring requires the product name to equal "S2", no comm mode, no headset mode, and ARCore
    // reporting the device as supported. Otherwise the toggle is hidden and measureAvailable stays
    // false.
    if ("S2".equals(ZaltaRoApplication.getInstance().getProductName()) && !isInCommMode && !DeviceInfo.isHeadsetMode()
        && ArCoreApk.getInstance().checkAvailability(getContext()).isSupported()) {
      measureAvailable = true;
    } else {
      measureToggle.setVisibility(GONE);
    }

    theme = ZaltaRoApplication.getInstance().getAppTheme();
    if (theme != null) {
      Theme.Colors colors = theme.getThemeColors();
      themeColors = new Theme.Colors(
          colors.getColor(),
          colors.getHoverColor(),
          colors.getHighlightColor(),
          Theme.adjustAlpha(colors.getBackgroundColor(), 0.8F),
          Theme.adjustAlpha(colors.getHoverBackgroundColor(), 0.8F),
          Theme.adjustAlpha(colors.getHighlightBackgroundColor(), 0.8F)
      );
    }
    // Apply onClickListener to color toolbar buttons
    int count = colorToolbar.getChildCount();
    // Index i pairs the i-th swatch child with this list of nine colours, so the first swatch in
    // the layout is tinted blue and the layout order must follow this list.
    int[] drawables = {R.color.picker_color_blue, R.color.picker_color_purple, R.color.picker_color_red, R.color.picker_color_orange, R.color.picker_color_yellow,
        R.color.picker_color_green, R.color.picker_color_black, R.color.picker_color_gray, R.color.picker_color_white};
    for (int i = 0; i < count; i++) {
      applyButtonStyle(colorToolbar.getChildAt(i), colorClickListener, theme, themeColors);
      ((ImageButton)colorToolbar.getChildAt(i)).setColorFilter(getResources().getColor(drawables[i]));
    }

    setDrawIcon();
    FontUtils.applyTypefaceToTree(drawToolToolbar, font);
    // Apply onClickListener to draw tool toolbar
    count = drawToolToolbar.getChildCount();
    for (int i = 0; i < count; i++) {
      applyButtonStyle(drawToolToolbar.getChildAt(i), drawToolClickListener, theme, themeColors);
    }
    applyButtonStyle(pointerToolText, toolbarClickListener, theme, themeColors);
    applyButtonStyle(drawToolText, toolbarClickListener, theme, themeColors);
    applyButtonStyle(textToolText, toolbarClickListener, theme, themeColors);
    applyButtonStyle(zoomModeText, toolbarClickListener, theme, themeColors);
    applyButtonStyle(measureToggle, toolbarClickListener, theme, themeColors);
    applyButtonStyle(undoButton, toolbarClickListener, theme, themeColors);
    applyButtonStyle(screenshotButton, toolbarClickListener, theme, themeColors);
    applyButtonStyle(freezeFrameText, toolbarClickListener, theme, themeColors);
    applyButtonStyle(screenShareButton, toolbarClickListener, theme, themeColors);
    applyButtonStyle(trackingButton, toolbarClickListener, theme, themeColors);
    applyButtonStyle(pickerColorButton, toolbarClickListener, theme, themeColors);
    applyButtonStyle(annotateText, toolbarClickListener, theme, themeColors);
    applyButtonStyle(clearText, toolbarClickListener, theme, themeColors);
    applyButtonStyle(measureDeleteText, toolbarClickListener, theme, themeColors);
    applyButtonStyle(measureSetFirstText, toolbarClickListener, theme, themeColors);
    applyButtonStyle(measureMoveDirectionText, toolbarClickListener, theme, themeColors);
    applyButtonStyle(measureResetText, toolbarClickListener, theme, themeColors);

    // A long press on any of the four measure buttons shows a short hint toast instead of acting.
    OnLongClickListener longClickListener = v -> showMeasureToast(v);
    measureDeleteText.setOnLongClickListener(longClickListener);
    measureSetFirstText.setOnLongClickListener(longClickListener);
    measureMoveDirectionText.setOnLongClickListener(longClickListener);
    measureResetText.setOnLongClickListener(longClickListener);

    // The activity flag is raised before each selection change made in code. The toolbar starts
    // with annotate off and the draw button selected.
    activity.toolbarStateChanged = true;
    annotateText.setSelected(false);
    activity.toolbarStateChanged = true;
    drawToolText.setSelected(true);
  }

  /**
   * The listener is attached in every case, but theme styling only runs when a theme exists. In
   * that case themeColors is non-null.
   */
  private void applyButtonStyle(View button, OnClickListener listener, Theme theme, Theme.Colors themeColors) {
    button.setOnClickListener(listener);
    if (theme != null) {
      theme.applyButtonStateStyling(button, themeColors);
    }
  }

  public boolean isZoomModeSelected() {
    return zoomModeText.isSelected();
  }
  /**
   * Clears non-toggle tools and every swatch, then reapplies the last picked colour to the picker,
   * or the mode default if none was picked, and re-sends it. Example: after red was picked and
   * screenshot tapped, red stays active with no swatch highlighted.
   */
  public void resetToolSelection() {
    int count = annotationToolbar.getChildCount();
    View v;
    for (int i=0; i<count; i++) {
      v = annotationToolbar.getChildAt(i);
      if (!isToggleButton(v)) {
        v.setSelected(false);
      }
    }
    count = colorToolbar.getChildCount();
    for (int i=0; i<count; i++) {
      colorToolbar.getChildAt(i).setSelected(false);
    }
    if (lastSelectedView != null) applyColorFilter(lastSelectedView, selectedColor);
    else {
      selectedColor = getResources().getColor(activity != null && activity.isInCommMode() ? R.color.picker_color_blue : R.color.picker_color_orange);
      pickerColorButton.setColorFilter(selectedColor);
    }
    if (actionListener != null) {
      actionListener.onColorChanged(selectedColor);
    }
  }
  public void resetToPointerTool() {
    selectPointerTool();
  }
  public void selectFreeHandTool() {
    setDrawMode(ArView.DrawTool.FREE_HAND);
  }
  public void enableMeasureMode() {
    setMeasureMode(true);
  }
  /**
   * The click goes through toolbarClickListener, so toolMode changes only when a listener is set
   * and the toolbar is unlocked. If the pointer was already selected, the click flips it off.
   */
  public void selectPointerTool() {
    selectedDrawTool = null;
    pointerToolText.callOnClick();
    updateButtonVisibility();
  }
  public void selectTextTool() {
    selectedDrawTool = null;
    textToolText.callOnClick();
    updateButtonVisibility();
  }
  /**
   * Zoom is a toggle, so each call flips it. toolMode is not changed.
   */
  public void selectZoomMode() {
    selectedDrawTool = null;
    zoomModeText.callOnClick();
    updateButtonVisibility();
  }
  /**
   * Shows or hides the annotation toolbar directly, leaving any open popup panel as it is and
   * sending nothing to the listener.
   */
  public void setAnnotateState(boolean isSelected) {
    activity.toolbarStateChanged = true;
    annotateText.setSelected(isSelected);
    if (annotationToolbar != null) {
      annotationToolbar.setVisibility(isSelected ? VISIBLE : GONE);
    }
  }

  /**
   * Updates selection and glyph without a click, so the listener is not notified.
   */
  public void setFreezeSelected(boolean isSelected) {
    if (freezeFrameText != null) {
      activity.toolbarStateChanged = true;
      freezeFrameText.setSelected(isSelected);
      applyFreezeState(isSelected);
    }
  }
  public void setMoveDirectionSelected(boolean isSelected) {
    if (measureMoveDirectionText != null) {
      activity.toolbarStateChanged = true;
      measureMoveDirectionText.setSelected(isSelected);
      applyMoveDirectionState(isSelected);
    }
  }
  public void setScreenShareSelected(boolean isSelected) {
    if (screenShareButton != null) {
      activity.toolbarStateChanged = true;
      screenShareButton.setSelected(isSelected);
      applyScreenShareState(isSelected);
    }
  }

  /**
   * Zoom affects no other button's visibility rule here, but the full recalculation still runs.
   */
  public void setZoomModeSelected(boolean isSelected) {
    if (zoomModeText != null) {
      activity.toolbarStateChanged = true;
      zoomModeText.setSelected(isSelected);
      updateButtonVisibility();
    }
  }

  /**
   * Derives visibility from whether the measure toggle or screen share is selected, plus device
   * and session facts. Example: while measuring without sharing on an ordinary device, the measure
   * buttons show; zoom, clear, undo, tracking, draw and text hide; annotate, pointer, picker,
   * measure and screenshot stay.
   */
  public void updateButtonVisibility() {
    boolean isMeasureEnabled = measureToggle.isSelected();
    boolean isScreenSharingEnabled = screenShareButton.isSelected();
    measureDeleteText.setVisibility(isMeasureEnabled ? VISIBLE : GONE);
    measureSetFirstText.setVisibility(isMeasureEnabled ? VISIBLE : GONE);
    measureMoveDirectionText.setVisibility(isMeasureEnabled ? VISIBLE : GONE);
    measureResetText.setVisibility(isMeasureEnabled ? VISIBLE : GONE);

    boolean isEnabled = !(isMeasureEnabled || isScreenSharingEnabled) && !DeviceInfo.isRealWearBrand();
    zoomModeText.setVisibility(isEnabled ? VISIBLE : GONE);

    isEnabled = !(isMeasureEnabled || isScreenSharingEnabled);
    clearText.setVisibility(isEnabled ? VISIBLE : GONE);

    isEnabled = !(isMeasureEnabled || isScreenSharingEnabled) && !DeviceInfo.isRealWearBrand();
    undoButton.setVisibility(isEnabled ? VISIBLE : GONE);

    // A remote stream whose name contains "screensharing" in any letter case sets
    // isDeviceWithAppInstalled, which hides freeze and screen share.
    SubscriberKit sub = activity != null ? activity.getSubscriber() : null;
    String app = activity != null ? activity.getRemoteParticipant().getApp() : null;
    boolean isDeviceWithAppInstalled = sub != null && sub.getStream().getName().toLowerCase().contains("screensharing");

    // Freeze needs no measuring or sharing, and either no comm mode, an unknown app or the app
    // "ANDROID", and no isDeviceWithAppInstalled.
    isEnabled = !(isMeasureEnabled || isScreenSharingEnabled) && ((!(activity != null && activity.isInCommMode()) || app == null || "ANDROID".equals(app)) && !isDeviceWithAppInstalled);
    freezeFrameText.setVisibility(isEnabled ? VISIBLE : GONE);

    // Ignores the share's own state, so a user who is sharing can still reach the button to stop.
    isEnabled = !isDeviceWithAppInstalled && !"PWA".equals(app) && !DeviceInfo.isHeadsetMode();
    screenShareButton.setVisibility(isEnabled ? VISIBLE : GONE);

    isEnabled = !((activity != null && (!activity.isTrackingSupported() || activity.isInCommMode())) || isMeasureEnabled || isScreenSharingEnabled);
    trackingButton.setVisibility(isEnabled ? VISIBLE : GONE);

    // Annotate additionally needs canStream, matching the check in initViews.
    isEnabled = !isScreenSharingEnabled && !DeviceInfo.isRealWearBrand();
    annotateText.setVisibility(isEnabled && canStream ? VISIBLE : GONE);
    pointerToolText.setVisibility(isEnabled ? VISIBLE : GONE);
    pickerColorButton.setVisibility(isEnabled ? VISIBLE : GONE);

    // The measure toggle stays visible while measuring so it can be turned off. It hides during
    // sharing or when measuring was never available.
    isEnabled = !isScreenSharingEnabled && measureAvailable;
    measureToggle.setVisibility(isEnabled ? VISIBLE : GONE);

    isEnabled = !(isMeasureEnabled || isScreenSharingEnabled) && !DeviceInfo.isRealWearBrand();
    drawToolText.setVisibility(isEnabled ? VISIBLE : GONE);
    textToolText.setVisibility(isEnabled ? VISIBLE : GONE);
    // Screenshot is hidden only while screen sharing.
    screenshotButton.setVisibility(isScreenSharingEnabled ? GONE : VISIBLE);
  }

  public FrameLayout getDrawToolScrollView() {
    return drawToolView;
  }

  public ArView.DrawTool getSelectedDrawTool() {
    return selectedDrawTool;
  }

  public ImageButton getToggleScreenShareBtn() {
    return screenShareButton;
  }

  /**
   * In comm mode the current colour (blue from initViews) is sent at once so the listener starts
   * in sync. Otherwise nothing is sent until a colour changes.
   */
  public void setActionListener(ActionListener actionListener) {
    this.actionListener = actionListener;
    if (activity != null && activity.isInCommMode()) {
      this.actionListener.onColorChanged(selectedColor);
    }
  }
  /**
   * A null tool becomes FREE_HAND. Clicking the view with the id from DrawTool.getViewId sends
   * onToolSelected unless that tool is already selected; then the draw button is reported selected
   * to the listener.
   */
  public void setDrawMode(ArView.DrawTool selectedDrawTool) {
    this.selectedDrawTool = selectedDrawTool;
    if (this.selectedDrawTool == null) this.selectedDrawTool = ArView.DrawTool.FREE_HAND;
    activity.toolbarStateChanged = true;
    drawToolText.setSelected(true);
    View v = drawToolToolbar.findViewById(this.selectedDrawTool.getViewId());
    if (v != null) {
      v.callOnClick();
    }
    actionListener.onButtonClicked(drawToolText, true);
    updateButtonVisibility();
  }

  /**
   * Enabling goes through a click so the listener is told, but the toggle flips, so calling it
   * while measuring turns measure off and falls back to the pointer. Disabling only clears the
   * selection without notifying anyone.
   */
  public void setMeasureMode(boolean isEnabled) {
    this.selectedDrawTool = null;
    if (isEnabled) {
      measureToggle.callOnClick();
    } else {
      activity.toolbarStateChanged = true;
      measureToggle.setSelected(false);
    }
    updateButtonVisibility();
  }

  /**
   * Sets the tracking toggle without a click, so the listener is not called.
   */
  public void setTracking(boolean isTracking) {
    if (trackingButton != null) {
      activity.toolbarStateChanged = true;
      trackingButton.setSelected(isTracking);
    }
  }

  public boolean isAnnotationVisible() {
    return (annotationToolbar != null && annotationToolbar.getVisibility() == VISIBLE);
  }

  public boolean isMeasureSelected() {
    return measureToggle.isSelected();
  }

  public boolean isAnnotating() {
    return annotateText.isSelected();
  }

  public void setAnnotating(boolean annotating) {
    setAnnotateState(annotating);
  }

  /**
   * Only direct children of the main and annotation containers change. Swatches and draw tool
   * children in the popup panels keep their enabled state.
   */
  public void setButtonsEnabled(boolean enabled) {
    for (ViewGroup group : new ViewGroup[]{mainContainer, annotationToolbar}) {
      for (int i = 0; i < group.getChildCount(); i++) {
        group.getChildAt(i).setEnabled(enabled);
      }
    }
  }

  /**
   * Read-only disables the buttons, so passing true calls setButtonsEnabled with false.
   */
  public void setReadOnly(boolean readOnly) {
    setButtonsEnabled(!readOnly);
  }

  /**
   * Receives colour values, new draw tools, and toolbar buttons together with their selection
   * state after each click.
   */
  public interface ActionListener {
    void onColorChanged(int color);
    void onToolSelected(ArView.DrawTool tool);
    void onButtonClicked(View view, boolean isSelected);
  }
}
