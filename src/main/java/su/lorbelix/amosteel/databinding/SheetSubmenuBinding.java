/*
 * Inflates or wraps the submenu sheet layout and exposes its list container and title as typed
 * fields. inflate passes through to bind, which looks up both children by id and throws if either
 * one is missing. The constructor is private, so every instance comes from bind with both views
 * present.
 */
package su.lorbelix.amosteel.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import su.lorbelix.amosteel.R;

/** Binding for {@code sheet_submenu.xml}. */
public final class SheetSubmenuBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout sheetList;

  @NonNull
  public final TextView sheetTitle;

  private SheetSubmenuBinding(
      @NonNull LinearLayout rootView,
      @NonNull LinearLayout sheetList,
      @NonNull TextView sheetTitle) {
    this.rootView = rootView;
    this.sheetList = sheetList;
    this.sheetTitle = sheetTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static SheetSubmenuBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SheetSubmenuBinding inflate(
      @NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is given only for layout parameters. Attaching happens through addView when
    // attachToParent is true, which then needs a non-null parent.
    View root = inflater.inflate(R.layout.sheet_submenu, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SheetSubmenuBinding bind(@NonNull View rootView) {
    // Set before each lookup so that, after a break, it names the id that was not found.
    int id;
    missingId: {
      id = R.id.sheetList;
      LinearLayout sheetList = (LinearLayout)
          ViewBindings.findChildViewById(rootView, id);
      if (sheetList == null) {
        break missingId;
      }

      id = R.id.sheetTitle;
      TextView sheetTitle = (TextView)
          ViewBindings.findChildViewById(rootView, id);
      if (sheetTitle == null) {
        break missingId;
      }

      // The root cast is unchecked: a root that is not a LinearLayout throws a ClassCastException
      // here, even though both children were found.
      return new SheetSubmenuBinding((LinearLayout) rootView, sheetList, sheetTitle);
    }
    // Turns the numeric id into its full resource name for the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
