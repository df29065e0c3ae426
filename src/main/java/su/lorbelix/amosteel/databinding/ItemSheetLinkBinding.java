/*
 * Wraps the one-view sheet link layout, whose root is itself a TextView, so the binding has no
 * child fields and bind does no id lookups.
 */
package su.lorbelix.amosteel.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import su.lorbelix.amosteel.R;

/** Binding for {@code item_sheet_link.xml}. */
public final class ItemSheetLinkBinding implements ViewBinding {
  @NonNull
  private final TextView rootView;

  private ItemSheetLinkBinding(@NonNull TextView rootView) {
    this.rootView = rootView;
  }

  @Override
  @NonNull
  public TextView getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemSheetLinkBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemSheetLinkBinding inflate(
      @NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only shapes the root's layout parameters. Attaching is left to addView, so
    // attachToParent set to true needs a non-null parent.
    View root = inflater.inflate(R.layout.item_sheet_link, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemSheetLinkBinding bind(@NonNull View rootView) {
    // A null view fails here with the message "rootView". A root that is not a TextView fails at
    // the cast below.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }
    return new ItemSheetLinkBinding((TextView) rootView);
  }
}
