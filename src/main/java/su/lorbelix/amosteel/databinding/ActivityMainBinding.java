/*
 * Inflates or wraps the main screen layout and hands its views out as typed final fields, so
 * callers need no lookups of their own. Both inflate overloads end in bind, which looks up each
 * required child by id in a fixed order and stops at the first one that is absent. The constructor
 * only stores what bind found. The ConstraintLayout that bind receives is both what getRoot
 * returns and the public root field.
 */
package su.lorbelix.amosteel.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.button.MaterialButton;

import su.lorbelix.amosteel.R;

/** Binding for {@code activity_main.xml}. */
public final class ActivityMainBinding implements ViewBinding {
  /**
   * The layout's top-level view returned by getRoot; it is the same object as the public root
   * field.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final FrameLayout appHeader;

  @NonNull
  public final BottomNavigationView bottomNav;

  @NonNull
  public final MaterialButton btnRetry;

  @NonNull
  public final TextView headerRole;

  @NonNull
  public final TextView headerTitle;

  @NonNull
  public final ImageButton headerUpdateBtn;

  @NonNull
  public final View headerUpdateDot;

  @NonNull
  public final FrameLayout headerUpdateWrap;

  @NonNull
  public final LinearLayout offlinePanel;

  @NonNull
  public final ProgressBar progress;

  /**
   * Not looked up by id: bind fills it by casting the bound view itself, so it always equals
   * rootView.
   */
  @NonNull
  public final ConstraintLayout root;

  @NonNull
  public final SwipeRefreshLayout swipeRefresh;

  @NonNull
  public final WebView webView;

  /**
   * Private, so every instance comes from bind, and only after each looked-up view was found
   * non-null.
   */
  private ActivityMainBinding(
      @NonNull ConstraintLayout rootView,
      @NonNull FrameLayout appHeader,
      @NonNull BottomNavigationView bottomNav,
      @NonNull MaterialButton btnRetry,
      @NonNull TextView headerRole,
      @NonNull TextView headerTitle,
      @NonNull ImageButton headerUpdateBtn,
      @NonNull View headerUpdateDot,
      @NonNull FrameLayout headerUpdateWrap,
      @NonNull LinearLayout offlinePanel,
      @NonNull ProgressBar progress,
      @NonNull ConstraintLayout root,
      @NonNull SwipeRefreshLayout swipeRefresh,
      @NonNull WebView webView) {
    this.rootView = rootView;
    this.appHeader = appHeader;
    this.bottomNav = bottomNav;
    this.btnRetry = btnRetry;
    this.headerRole = headerRole;
    this.headerTitle = headerTitle;
    this.headerUpdateBtn = headerUpdateBtn;
    this.headerUpdateDot = headerUpdateDot;
    this.headerUpdateWrap = headerUpdateWrap;
    this.offlinePanel = offlinePanel;
    this.progress = progress;
    this.root = root;
    this.swipeRefresh = swipeRefresh;
    this.webView = webView;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent, so the root gets no layout parameters from a container and is
   * attached nowhere.
   */
  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Passing parent while attachToRoot is false lets the inflater build the root's layout
   * parameters for that parent without adding it. The explicit addView then attaches it only when
   * asked. Setting attachToParent to true with a null parent throws a NullPointerException at
   * addView.
   */
  @NonNull
  public static ActivityMainBinding inflate(
      @NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Each step sets id before searching, so when a break leaves the labeled block, id still holds
   * the id that was not found, and the exception names it. A view that is found under the right id
   * but has another type fails at its cast with a ClassCastException.
   */
  @NonNull
  public static ActivityMainBinding bind(@NonNull View rootView) {
    int id;
    // Labeled block: any missing view jumps past the return to the error path below.
    missingId: {
      id = R.id.appHeader;
      FrameLayout appHeader = ((FrameLayout) ViewBindings.findChildViewById(rootView, id));
      if (appHeader == null) {
        break missingId;
      }

      id = R.id.bottomNav;
      BottomNavigationView bottomNav = (BottomNavigationView)
          ViewBindings.findChildViewById(rootView, id);
      if (bottomNav == null) {
        break missingId;
      }

      id = R.id.btnRetry;
      MaterialButton btnRetry = (MaterialButton)
          ViewBindings.findChildViewById(rootView, id);
      if (btnRetry == null) {
        break missingId;
      }

      id = R.id.headerRole;
      TextView headerRole = (TextView)
          ViewBindings.findChildViewById(rootView, id);
      if (headerRole == null) {
        break missingId;
      }

      id = R.id.headerTitle;
      TextView headerTitle = (TextView)
          ViewBindings.findChildViewById(rootView, id);
      if (headerTitle == null) {
        break missingId;
      }

      id = R.id.headerUpdateBtn;
      ImageButton headerUpdateBtn = (ImageButton)
          ViewBindings.findChildViewById(rootView, id);
      if (headerUpdateBtn == null) {
        break missingId;
      }

      id = R.id.headerUpdateDot;
      // Kept as a plain View, so there is no cast and any view type under this id is accepted.
      View headerUpdateDot = ViewBindings.findChildViewById(rootView, id);
      if (headerUpdateDot == null) {
        break missingId;
      }

      id = R.id.headerUpdateWrap;
      FrameLayout headerUpdateWrap = (FrameLayout)
          ViewBindings.findChildViewById(rootView, id);
      if (headerUpdateWrap == null) {
        break missingId;
      }

      id = R.id.offlinePanel;
      LinearLayout offlinePanel = (LinearLayout)
          ViewBindings.findChildViewById(rootView, id);
      if (offlinePanel == null) {
        break missingId;
      }

      id = R.id.progress;
      ProgressBar progress = (ProgressBar)
          ViewBindings.findChildViewById(rootView, id);
      if (progress == null) {
        break missingId;
      }

      // Cast outside any null check: a rootView that is not a ConstraintLayout throws a
      // ClassCastException here, after the earlier views were already found.
      ConstraintLayout root = (ConstraintLayout) rootView;

      id = R.id.swipeRefresh;
      SwipeRefreshLayout swipeRefresh = (SwipeRefreshLayout)
          ViewBindings.findChildViewById(rootView, id);
      if (swipeRefresh == null) {
        break missingId;
      }

      id = R.id.webView;
      WebView webView = (WebView)
          ViewBindings.findChildViewById(rootView, id);
      if (webView == null) {
        break missingId;
      }

      // Reached only when all twelve looked-up views were found; rootView is passed twice, once as
      // rootView and once as root.
      return new ActivityMainBinding((ConstraintLayout) rootView, appHeader, bottomNav, btnRetry,
          headerRole, headerTitle, headerUpdateBtn, headerUpdateDot, headerUpdateWrap, offlinePanel,
          progress, root, swipeRefresh, webView);
    }
    // Reached only through a break. The message carries the full resource name, e.g.
    // "su.lorbelix.amosteel:id/webView".
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
