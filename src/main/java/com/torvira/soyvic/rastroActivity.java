/*
 * Lists the rows of the table "encuestas_existentes" in an XListView. InitData reads them from
 * DataBase, hands them to CM as JSON text and calls Run. The list's refresh and load-more
 * callbacks, routed here by setXListViewListener, rerun InitData after 500 ms and then stop the
 * list's indicators.
 */
package com.torvira.soyvic;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;

import com.torvira.soyvic.Framework.ContentManager;
import com.torvira.soyvic.Framework.DataBase;
import com.torvira.soyvic.ListViewPro.XListView;

import org.json.JSONArray;

public class rastroActivity extends AppCompatActivity implements XListView.IXListViewListener {
    private Context contexto;
    private ContentManager CM;
    private XListView LV_contenido;
    private Handler mHandler;
    private DataBase db;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rastro);

        ImageView IV_back = (ImageView) this.findViewById(R.id.IV_back);
        IV_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        mHandler = new Handler();
        db = new DataBase(this);
        LV_contenido = (XListView) findViewById(R.id.LV_contenido);
        LV_contenido.setXListViewListener(this);
        LV_contenido.setPullRefreshEnable(false);
        contexto = this.getApplicationContext();
        CM = new ContentManager(LV_contenido, contexto, null, this);
        InitData();
    }

    private void InitData() {
        // The condition "1=1" holds for every row, so no row is filtered out.
        JSONArray JC = db.GetDatabyCondition("encuestas_existentes", "1=1");
        CM.setData(JC.toString());
        CM.insertespace_entre_elementos_lug = true;
        CM.Run();
    }

    /**
     * Ends both the refresh and load-more indicators and blanks the refresh-time label; runs after
     * each reload.
     */
    private void onLoad() {
        LV_contenido.stopRefresh();
        LV_contenido.stopLoadMore();
        LV_contenido.setRefreshTime("");
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
    }

    @Override
    public void onRefresh() {
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Refresh calls CM.Scontrolador.KILL before reloading; load-more reloads without
                // it.
                CM.Scontrolador.KILL();
                InitData();
                onLoad();
            }
        }, 500);
    }

    @Override
    public void onLoadMore() {
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                InitData();
                onLoad();
            }
        }, 500);
    }
}
