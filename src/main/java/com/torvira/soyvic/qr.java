/*
 * Scanner activity whose whole screen is a ZXingScannerView. The camera runs only between onResume
 * and onPause, and the result handler is attached on every resume. A decoded result ends the
 * activity with RESULT_OK.
 */
package com.torvira.soyvic;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.google.zxing.Result;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

/**
 * Camera scanner: the first code read goes back to the caller as the "result" extra.
 */
public class qr extends AppCompatActivity implements ZXingScannerView.ResultHandler {
    private ZXingScannerView scannerView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        scannerView = new ZXingScannerView(this);
        setContentView(scannerView);
    }

    @Override
    protected void onResume() {
        super.onResume();
        scannerView.setResultHandler(this);
        scannerView.startCamera();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stopping the camera on pause frees it while this screen is hidden.
        scannerView.stopCamera();
    }

    @Override
    public void handleResult(Result rawResult) {
        Intent resultado = new Intent();
        resultado.putExtra("result", rawResult.getText());
        setResult(RESULT_OK, resultado);
        // Finishing right after the first result means no later scan is ever delivered.
        finish();
    }
}
