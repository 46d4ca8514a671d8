/*
 * Opens the header by changing its layout height while the user drags down at the top of the list,
 * and turns a footer tap into a load request. onTouchEvent keeps the raw Y of the previous event,
 * resizes the header on each move, and on release either starts a refresh through the listener or
 * collapses the header. The caller ends each request with stopRefresh or stopLoadMore; until then
 * refrescando or cargando blocks a second one.
 */
package com.torvira.soyvic.ListViewPro;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * ListView with a pull-to-refresh header and a "Ver más" footer. Both are added as non-selectable
 * views (exactly one header, one footer), so clicks on them never reach onItemClick and
 * getAdapter().getItem(position) keeps giving the caller's rows.
 */
public class XListView extends ListView {

    /**
     * The caller must answer onRefresh with stopRefresh and onLoadMore with stopLoadMore, or later
     * requests stay blocked.
     */
    public interface IXListViewListener {
        void onRefresh();
        void onLoadMore();
    }

    private IXListViewListener mListener;
    private LinearLayout mHeader;
    private TextView TV_estado, TV_tiempo, TV_vermas;
    /**
     * Pull refresh starts enabled; load more starts disabled, with its footer text hidden until
     * setPullLoadEnable(true).
     */
    private boolean habilitaRefresh = true, habilitaCarga = false;
    private boolean refrescando = false, cargando = false;
    /**
     * -1 means no gesture is being tracked; release and cancel set it back.
     */
    private float ultimoY = -1;
    /**
     * Both the pull distance that triggers a refresh and the header height held while refreshing.
     */
    private int umbral;

    public XListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        // 64 dp in pixels: at density 2.0 this is 128 px.
        umbral = (int) (64 * context.getResources().getDisplayMetrics().density);

        mHeader = new LinearLayout(context);
        mHeader.setOrientation(LinearLayout.VERTICAL);
        mHeader.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        // ListView measures a header whose height is 0 as wrap_content: the height goes on a view
        // inside a wrapper instead.
        mHeader.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0));
        TV_estado = new TextView(context);
        TV_estado.setText("Desliza para actualizar");
        TV_tiempo = new TextView(context);
        TV_tiempo.setTextSize(12);
        // An empty string makes setRefreshTime print the current time, so the header starts with
        // the time the list was built.
        setRefreshTime("");
        mHeader.addView(TV_estado);
        mHeader.addView(TV_tiempo);
        LinearLayout cabecera = new LinearLayout(context);
        cabecera.addView(mHeader);
        // Passing false as isSelectable keeps the header from being clicked or focused as a row.
        addHeaderView(cabecera, null, false);
        setHeaderDividersEnabled(false);

        LinearLayout footer = new LinearLayout(context);
        footer.setGravity(Gravity.CENTER);
        TV_vermas = new TextView(context);
        // A quarter of umbral, that is 16 dp on each side.
        int pad = umbral / 4;
        TV_vermas.setPadding(pad, pad, pad, pad);
        TV_vermas.setText("Ver más");
        TV_vermas.setVisibility(View.GONE);
        TV_vermas.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps are dropped while loading is disabled or a load is running, so onLoadMore
                // runs at most once between stopLoadMore calls.
                if (habilitaCarga && !cargando) {
                    // cargando is set before the callback, so a listener that calls stopLoadMore
                    // at once leaves the footer ready again.
                    cargando = true;
                    TV_vermas.setText("Cargando...");
                    if (mListener != null) mListener.onLoadMore();
                }
            }
        });
        footer.addView(TV_vermas);
        addFooterView(footer, null, false);
    }

    public void setXListViewListener(IXListViewListener listener) {
        mListener = listener;
    }

    public void setPullRefreshEnable(boolean enable) {
        habilitaRefresh = enable;
        // Disabling also ends a refresh in progress and closes the header.
        if (!enable) stopRefresh();
    }

    public void setPullLoadEnable(boolean enable) {
        habilitaCarga = enable;
        // The footer view stays in the list; only its text view is hidden.
        TV_vermas.setVisibility(enable ? View.VISIBLE : View.GONE);
        if (!enable) stopLoadMore();
    }

    public void stopRefresh() {
        refrescando = false;
        TV_estado.setText("Desliza para actualizar");
        // Collapses the header to zero height.
        ponAltura(0);
    }

    public void stopLoadMore() {
        cargando = false;
        TV_vermas.setText("Ver más");
    }

    /**
     * Shows the time of the last update under the header text; "" means now.
     */
    public void setRefreshTime(String time) {
        // time must not be null, because equals is called on it.
        if (time.equals(""))
            time = new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.getDefault()).format(new Date());
        TV_tiempo.setText("Actualizado: " + time);
    }

    private int altura() {
        // The height last set through ponAltura; it starts at 0 from the layout params set in
        // init.
        return mHeader.getLayoutParams().height;
    }

    private void ponAltura(int altura) {
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) mHeader.getLayoutParams();
        // Negative heights are clamped to 0, so an upward drag can close the header but never
        // shrink it below zero.
        lp.height = Math.max(altura, 0);
        mHeader.setLayoutParams(lp);
    }

    /**
     * Pulling down while the list is at its top opens the header; releasing it past the threshold
     * calls onRefresh and keeps the header open until stopRefresh.
     */
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // The first event of a stream may reach this view without an ACTION_DOWN, so ultimoY is
        // seeded from it and the first delta is 0.
        if (ultimoY == -1) ultimoY = ev.getRawY();
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                ultimoY = ev.getRawY();
                break;
            case MotionEvent.ACTION_MOVE:
                // delta is measured from the previous event, not from where the gesture began, so
                // each move adds only its own step.
                float delta = ev.getRawY() - ultimoY;
                ultimoY = ev.getRawY();
                if (habilitaRefresh && !refrescando && getFirstVisiblePosition() == 0
                        && (altura() > 0 || delta > 0)) {
                    // Resistance: the header grows by delta/1.8, so a 90 px finger move adds 50
                    // px.
                    ponAltura(altura() + (int) (delta / 1.8f));
                    TV_estado.setText(altura() > umbral ? "Suelta para actualizar" : "Desliza para actualizar");
                    // setSelection(0) keeps the list pinned at its top while the header is being
                    // pulled.
                    setSelection(0);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                ultimoY = -1;
                // A release during a refresh leaves the header at umbral.
                if (!refrescando && altura() > 0) {
                    // With umbral at 128, a release at 150 starts a refresh and sets the height to
                    // 128, while a release at 100 closes the header.
                    if (habilitaRefresh && altura() > umbral) {
                        refrescando = true;
                        TV_estado.setText("Actualizando...");
                        ponAltura(umbral);
                        if (mListener != null) mListener.onRefresh();
                    } else {
                        ponAltura(0);
                    }
                }
                break;
        }
        // Every event still goes to ListView, so scrolling and item clicks keep working while the
        // header is resized.
        return super.onTouchEvent(ev);
    }
}
