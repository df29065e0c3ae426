package su.lorbelix.amosteel

/**
 * Holds one script that adapts the site's pages to the app. Running it again on the same document
 * re-adds the classes without duplicating them and reuses the style element it finds by id. Edits
 * to the CSS text therefore take effect only on a document that has not run it yet. When body is
 * still null, the body classes and the popup attribute are skipped, but the style is still
 * attached to head, or to the root element when head is absent. Any script error is caught inside
 * the page.
 */
object AppChromeInjector {
    val js = """
(function(){
  try {
    document.documentElement.classList.add('amo-android-app');
    if (document.body) {
      document.body.classList.add('is-android-app');
      // Только системные PUSH — без всплывающих тостов сайта.
      document.body.setAttribute('data-notify-popup', '0');
    }
    var style = document.getElementById('amo-android-style');
    if (!style) {
      style = document.createElement('style');
      style.id = 'amo-android-style';
      style.textContent = `
        *, *::before, *::after { box-sizing: border-box !important; }
        html, body {
          max-width: 100vw !important;
          overflow-x: hidden !important;
          -webkit-text-size-adjust: 100% !important;
          background: #eef1f4 !important;
        }
        .notify-toast-stack,
        .notify-toast { display:none !important; visibility:hidden !important; pointer-events:none !important; }
        .sidebar, .sidebar-backdrop, [data-sidebar-toggle], .menu-button { display:none !important; }
        .admin-shell { display:block !important; margin:0 !important; padding:0 !important; width:100% !important; }
        .admin-main {
          margin-left:0 !important; width:100% !important; max-width:100% !important;
          min-height:100dvh !important; overflow-x:hidden !important;
          background: transparent !important;
        }
        .topbar {
          position: sticky !important; top:0 !important; z-index:30 !important;
          display:flex !important; align-items:center !important; gap:8px !important;
          flex-wrap:nowrap !important; min-height:48px !important;
          padding:10px 12px !important; width:100% !important;
          overflow: visible !important;
          background: rgba(247,248,250,.92) !important;
          border-bottom: 1px solid #d8e0e8 !important;
        }
        .topbar .live-pill, .topbar .system-time,
        .topbar .user-menu > div, .topbar .system-time span { display:none !important; }
        .topbar .breadcrumbs {
          min-width:0 !important; flex:1 1 auto !important;
          overflow:hidden !important; text-overflow:ellipsis !important; white-space:nowrap !important;
          font-size:13px !important; font-weight:600 !important;
        }
        .topbar .breadcrumbs span { display:none !important; }
        .topbar .user-menu { flex:0 0 auto !important; max-width:42% !important; }
        .topbar .notify-menu { flex:0 0 auto !important; position:relative !important; z-index:50 !important; }
        .topbar .notify-menu .icon-button {
          pointer-events:auto !important; touch-action:manipulation !important;
          min-width:40px !important; min-height:40px !important;
        }
        .notify-dropdown[hidden] { display:none !important; }
        .notify-dropdown.notify-dropdown--portal,
        .notify-dropdown.is-open {
          position:fixed !important;
          top:56px !important; right:8px !important; left:8px !important;
          width:auto !important; max-width:none !important;
          max-height:min(70dvh, 420px) !important;
          z-index:1200 !important; display:flex !important; flex-direction:column !important;
          overflow:hidden !important; background:#fff !important;
          border:1px solid #d8e0e8 !important; border-radius:14px !important;
          box-shadow:0 18px 40px rgba(20,24,30,.2) !important;
        }
        .notify-dropdown.notify-dropdown--portal[hidden],
        .notify-dropdown.is-open[hidden] { display:none !important; }
        .admin-content {
          padding:12px 12px 36px !important;
          width:100% !important; max-width:100% !important;
          overflow-x:hidden !important;
        }
        .page-heading, .panel, .ops-dash, .rc-dash, .shift-rc-group, .rcm-card, .psc,
        .form-grid, .stat-grid, .dashboard-grid, .entity-summary {
          width:100% !important; max-width:100% !important;
          min-width:0 !important;
        }
        .page-heading {
          padding:4px 2px 12px !important;
        }
        .page-heading .eyebrow {
          color:#1f6f78 !important; font-weight:700 !important; letter-spacing:.04em !important;
        }
        .page-heading h1 { font-size:22px !important; line-height:1.2 !important; word-break:break-word !important; }
        .page-heading p { font-size:12px !important; line-height:1.4 !important; color:#66707c !important; }
        .entity-summary {
          display:grid !important; grid-template-columns: repeat(2, minmax(0,1fr)) !important;
          gap:8px !important; margin-bottom:12px !important;
        }
        .entity-summary article {
          background:#f7f8fa !important; border:1px solid #d8e0e8 !important;
          border-radius:14px !important; padding:12px !important; min-width:0 !important;
        }
        .entity-summary small { color:#66707c !important; }
        .entity-summary strong { font-size:18px !important; }
        .heading-actions, .shift-rc-toolbar, .ops-history-toolbar, .form-actions, .pl-toolbar {
          display:flex !important; flex-wrap:wrap !important; gap:8px !important;
          width:100% !important; max-width:100% !important;
        }
        .heading-actions .button, .shift-rc-toolbar .button, .form-actions .button,
        .pl-toolbar .button, .psc__foot .button, .rcm-head-actions .button {
          flex:1 1 auto !important; min-width:0 !important; max-width:100% !important;
          white-space:normal !important; height:auto !important; min-height:42px !important;
          padding:10px 12px !important; line-height:1.2 !important; border-radius:12px !important;
        }
        .ops-dash__stats, .rc-dash .ops-dash__stats {
          grid-template-columns: repeat(2, minmax(0,1fr)) !important;
          gap:8px !important; width:100% !important;
        }
        .ops-dash__stats article, .rc-dash .ops-dash__stats article {
          min-width:0 !important; overflow:hidden !important;
        }
        .ops-dash__stats b, .ops-dash__stats small, .ops-dash__stats em {
          word-break:break-word !important; overflow-wrap:anywhere !important;
        }
        .panel, .rcm-card, .psc, .rc-frozen-card, .table-card, .incident-card {
          border-radius:16px !important; overflow:hidden !important;
          max-width:100% !important; border-color:#d8e0e8 !important;
          box-shadow: 0 1px 0 rgba(18,22,28,.04) !important;
        }
        .rcm-card__head, .psc__head, .rcm-pos__grid, .rcm-cells, .rcm-cells__row,
        .rcm-info, .rcm-times, .psc__meta, .psc__foot {
          width:100% !important; max-width:100% !important; min-width:0 !important;
        }
        .rcm-cells__row--1, .rcm-cells__row--2, .psc__meta {
          grid-template-columns: 1fr !important;
        }
        .rcm-cell b, .psc__meta b, .rcm-card__title h3, .psc__title h3 {
          overflow:hidden !important; text-overflow:ellipsis !important;
          white-space:nowrap !important; max-width:100% !important;
          display:block !important;
        }
        .rcm-card__title-row, .psc__title-row {
          flex-wrap:wrap !important; gap:6px !important; max-width:100% !important;
        }
        .profile-layout, .profile-hero, .dashboard-grid, .form-grid, .settings-layout {
          grid-template-columns: 1fr !important;
        }
        .profile-hero { flex-wrap:wrap !important; padding:16px !important; gap:12px !important; }
        .profile-meta { padding-left:0 !important; border-left:0 !important; width:100% !important; }
        input, select, textarea, .button {
          max-width:100% !important;
        }
        .table-panel { overflow: visible !important; }
        .table-scroll {
          display:block !important; width:100% !important; max-width:100% !important;
          overflow-x:auto !important; -webkit-overflow-scrolling:touch !important;
        }
        .table-tools {
          display:flex !important; flex-direction:column !important; align-items:stretch !important;
          gap:8px !important; height:auto !important; min-height:0 !important; padding:12px !important;
        }
        .table-tools .search-field { width:100% !important; max-width:100% !important; }
        table.data-table:not(.incident-table) {
          display:table !important; width:max-content !important; min-width:100% !important;
          table-layout:auto !important;
        }
        table.incident-table,
        table.incident-table thead,
        table.incident-table tbody,
        table.incident-table tr,
        table.incident-table th,
        table.incident-table td {
          display:block !important; width:100% !important; max-width:100% !important;
          min-width:0 !important; height:auto !important; table-layout:auto !important;
        }
        table.incident-table { overflow:visible !important; border:0 !important; }
        table.incident-table thead { display:none !important; }
        table.incident-table tbody { display:flex !important; flex-direction:column !important; gap:10px !important; padding:10px 12px 14px !important; }
        table.incident-table tr.incident-row {
          display:grid !important;
          grid-template-columns: auto minmax(0,1fr) !important;
          gap:8px 10px !important; margin:0 !important; padding:12px !important;
          border:1px solid #d8e0e8 !important; border-radius:14px !important;
          background:#fff !important; box-sizing:border-box !important; cursor:pointer !important;
        }
        table.incident-table tr.incident-row td {
          width:auto !important; padding:0 !important; border:0 !important;
          word-break:normal !important; overflow-wrap:anywhere !important; white-space:normal !important;
        }
        table.incident-table tr.incident-row td:nth-child(1) {
          grid-column:1; grid-row:1; align-self:center; font-size:14px !important;
        }
        table.incident-table tr.incident-row td:nth-child(5) {
          grid-column:2; grid-row:1; justify-self:end; align-self:center;
        }
        table.incident-table tr.incident-row td:nth-child(3),
        table.incident-table tr.incident-row td:nth-child(6) {
          grid-column:1 / -1; font-size:12px !important; color:#4b5560 !important;
        }
        table.incident-table tr.incident-row td:nth-child(3)::before { content:"Станок · "; color:#8a9199; font-weight:700; }
        table.incident-table tr.incident-row td:nth-child(6)::before { content:"Автор · "; color:#8a9199; font-weight:700; }
        table.incident-table tr.incident-row td:nth-child(2),
        table.incident-table tr.incident-row td:nth-child(4),
        table.incident-table tr.incident-row td:nth-child(7),
        table.incident-table tr.incident-row td:nth-child(8) { display:none !important; }
        dialog.modal:not([open]) { display:none !important; }
        dialog#confirmModal:not([open]) { display:none !important; }
        dialog#confirmModal[open] {
          position:fixed !important; inset:0 !important; z-index:5000 !important;
          display:flex !important; align-items:center !important; justify-content:center !important;
          width:auto !important; max-width:none !important; height:auto !important;
          max-height:none !important; margin:0 !important; padding:16px !important;
          background:rgba(8,11,16,.55) !important; overflow:auto !important;
        }
        dialog#confirmModal[open] .modal__card {
          width:min(94vw, 420px) !important; max-height:min(80dvh, 520px) !important;
          margin:auto !important; pointer-events:auto !important;
        }
        dialog#confirmModal[open] .form-actions,
        dialog#confirmModal[open] [data-confirm-ok],
        dialog#confirmModal[open] [data-modal-close] {
          pointer-events:auto !important; touch-action:manipulation !important;
          position:relative; z-index:2;
        }
        body.amo-modal-open .topbar .user-menu,
        body.amo-modal-open .topbar .notify-menu {
          visibility:hidden !important; pointer-events:none !important;
        }
        dialog.modal[open] {
          position:fixed !important; inset:8px !important;
          width:auto !important; max-width:none !important;
          height:auto !important; max-height:calc(100dvh - 16px) !important;
          margin:0 !important; display:flex !important; flex-direction:column !important;
          overflow:hidden !important; z-index:2000 !important;
        }
        dialog.modal[open] .modal__card {
          flex:1 1 auto !important; min-height:0 !important; max-height:none !important;
          width:100% !important; overflow-x:hidden !important; overflow-y:auto !important;
          -webkit-overflow-scrolling:touch !important; overscroll-behavior:contain !important;
          touch-action:pan-y !important;
        }
        .auth-shell { display:block !important; }
        .auth-visual { display:none !important; }
        .auth-form-wrap { min-height:100dvh !important; padding:20px 16px !important; }
        .auth-card {
          width:100% !important; max-width:100% !important; margin:0 !important;
          box-shadow:none !important; border-radius:18px !important;
        }

        .admin-content > * {
          animation: amoRise .38s cubic-bezier(.22,1,.36,1) both;
        }
        .admin-content > *:nth-child(1){animation-delay:.02s}
        .admin-content > *:nth-child(2){animation-delay:.06s}
        .admin-content > *:nth-child(3){animation-delay:.1s}
        .admin-content > *:nth-child(4){animation-delay:.14s}
        .admin-content > *:nth-child(5){animation-delay:.18s}
        @keyframes amoRise {
          from { opacity:0; transform: translateY(10px); }
          to { opacity:1; transform: none; }
        }
      `;
      (document.head || document.documentElement).appendChild(style);
    }
  } catch(e) {}
})();
    """.trimIndent()
}
