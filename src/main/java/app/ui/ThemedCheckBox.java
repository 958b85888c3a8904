/*
 * A checkbox that applies a theme overlay and reads its button tint and a use-theme-colors flag
 * from styled attributes. When the flag is on and no tint is set by the time the view is attached,
 * it builds a four-state tint from the theme's surface, on-surface and activated colours and
 * caches it.
 */
package app.ui;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.core.widget.CompoundButtonCompat;

import com.google.android.material.internal.ThemeEnforcement;

import app.color.ThemeColors;
import app.material.Attrs;
import app.material.Styleables;
import app.material.Styles;
import app.overlay.ThemeOverlay;
import app.styling.ColorResources;

public class ThemedCheckBox extends AppCompatCheckBox {

  private final static int defStyleRes = Styles.checkboxWidget;

  /**
   * Covers every enabled and checked combination. A negative id means the state is absent, and the
   * first matching set wins.
   */
  private final static int[][] stateSets = {
          { android.R.attr.state_enabled, android.R.attr.state_checked },
          { android.R.attr.state_enabled, -android.R.attr.state_checked },
          { -android.R.attr.state_enabled, android.R.attr.state_checked },
          { -android.R.attr.state_enabled, -android.R.attr.state_checked },
  };
  private ColorStateList tintList;

  private boolean useThemeColors;

  public ThemedCheckBox(Context context, AttributeSet attrs) {
    this(context, attrs, Attrs.checkboxStyle);
  }

  public ThemedCheckBox(Context context, AttributeSet attrs, int defStyleAttr) {
    // The context is wrapped first and then read back with getContext, so attributes and theme
    // colours come from the overlaid theme.
    super(ThemeOverlay.wrap(context, attrs, defStyleAttr, defStyleRes), attrs, defStyleAttr);
    context = getContext();

    TypedArray a =
            ThemeEnforcement.obtainStyledAttributes(
                    context, attrs, Styleables.checkBox, defStyleAttr, defStyleRes);

    // A button tint from attributes wins, and onAttachedToWindow then skips the theme tint.
    if (a.hasValue(Styleables.checkBoxButtonTint)) {
      CompoundButtonCompat.setButtonTintList(this,
              ColorResources.getColorStateList(
                      context,
                      a,
                      Styleables.checkBoxButtonTint));
    }

    useThemeColors = a.getBoolean(Styleables.checkBoxUseMaterialThemeColors, false);
    a.recycle();
  }

  private ColorStateList getMaterialThemeColorsTintList() {
    // Built once and reused, so later theme changes are not picked up.
    if (tintList == null) {
      int[] tintColors = new int[stateSets.length];
      int colorSurface = ThemeColors.getColor(this, Attrs.colorSurface);
      int colorControlActivated = ThemeColors.getColor(this, Attrs.colorControlActivated);
      int colorOnSurface = ThemeColors.getColor(this, Attrs.colorOnSurface);
      // Each colour comes from ThemeColors.layer with a fraction: 1 for enabled checked, 0.54 for
      // enabled unchecked, and 0.38 for both disabled states.
      tintColors[0] = ThemeColors.layer(colorControlActivated, colorSurface, 1f);
      tintColors[1] = ThemeColors.layer(colorControlActivated, colorOnSurface, 0.54f);
      tintColors[2] = ThemeColors.layer(colorControlActivated, colorOnSurface, 0.38f);
      tintColors[3] = ThemeColors.layer(colorControlActivated, colorOnSurface, 0.38f);
      tintList = new ColorStateList(stateSets, tintColors);
    }
    return tintList;

  }

  @Override
  protected void onAttachedToWindow() {
    super.onAttachedToWindow();
    // Applied at attach time, so views styled with the flag get the theme tint unless a tint was
    // already set.
    if (useThemeColors && CompoundButtonCompat.getButtonTintList(this) == null) {
      setUseMaterialThemeColors(true);
    }
  }

  public void setUseMaterialThemeColors(boolean useMaterialThemeColors) {
    useThemeColors = useMaterialThemeColors;
    if (useThemeColors) {
      CompoundButtonCompat.setButtonTintList(this, getMaterialThemeColorsTintList());
    } else {
      // Turning it off clears any button tint, including one read from attributes.
      CompoundButtonCompat.setButtonTintList(this, null);
    }
  }
}
