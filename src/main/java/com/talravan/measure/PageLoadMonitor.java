package com.talravan.measure;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.tm.monitor.TMCoreMediator;
import com.tm.netstate.SystemStats;

/**
 * Reports page start (402), finish (403) and error (507) to the handler. While the load runs,
 * startTimeout arms messages 509 and 400.
 */
public final class PageLoadMonitor extends WebViewClient {

    /**
     * Handler
     */
    private final Handler handler;


    /**
     * Contrutor
     *
     * @param h handler
     */
    public PageLoadMonitor(Handler h) {
        this.handler = h;
    }


    public void startTimeout() {
        scheduleTimeouts();
    }



    /**
     * Schedule the two timeouts (webview and service)
     */
    private void scheduleTimeouts() {
        // Scheduling and cancelling lock the same monitor. A cancel therefore never runs between
        // the two sends.
        synchronized (this) {
            // Schedule the webview timeout handling
            Message msg_to = handler.obtainMessage(509, "web_TO:10000");
            // Both timeouts fire after 10 s unless onPageFinished or onReceivedError removes them
            // first.
            handler.sendMessageDelayed(msg_to, 10000L);

            // Schedule the service timeout handling
            Message msg = handler.obtainMessage(400,
                    SystemStats.getCurrentTimeMillis());
            handler.sendMessageDelayed(msg, 10000L);
        }
    }

    /**
     * Página iniciou a ser carregada
     *
     * @param view referência para o webview
     * @param url url da página
     * @param favicon icone (?)
     */
    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        // Failures are reported, not thrown, so nothing escapes back into the WebView callback.
        try {
            long ts = SystemStats.getCurrentTimeMillis();
            handler.obtainMessage(402, ts).sendToTarget();
        } catch (Exception ex) {
            TMCoreMediator.reportError(ex);
        }
    }

    /**
     * Carregamento da página terminou
     *
     * @param view referência para o webview
     * @param url url da página
     */
    @Override
    public void onPageFinished(WebView view, String url) {
        try {
            cancelTimeouts(); // pode cancelar agora que o carregamento completou

            // Notifica o handler com o timestamp do fim do carregamento
            long ts = SystemStats.getCurrentTimeMillis();
            handler.obtainMessage(403, ts).sendToTarget();

            // Message 400 was just removed by cancelTimeouts. It is queued again here, empty and
            // after 1 s, so the handler receives it after both success and error.
            scheduleHeartbeat();
        } catch (Exception ex) {
            TMCoreMediator.reportError(ex);
        }
    }

    /**
     * Ocorreu um erro ao carregar a página
     *
     * @param view referência para o webview
     * @param errorCode código do erro
     * @param description descrição
     * @param failingUrl url da página que não carregou
     */
    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        try {
            cancelTimeouts(); // pode cancelar, pois o carregamento completou
            handler.obtainMessage(507,
                            String.valueOf(errorCode))
                    .sendToTarget();
            scheduleHeartbeat();
        } catch (Exception ex) {
            TMCoreMediator.reportError(ex);
        }
    }

    /**
     * Cancel all pending timeouts for web load
     */
    private void cancelTimeouts() {
        synchronized (this) {
            // This removes every pending message with these codes, including one queued by
            // scheduleHeartbeat.
            handler.removeMessages(509);
            handler.removeMessages(400);
        }
    }

    /**
     * Agenda a mensagem final para o handler após 1 segundo
     */
    private void scheduleHeartbeat() {
        handler.sendEmptyMessageDelayed(400, 1000);
    }


}
