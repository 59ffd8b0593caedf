/*
 * Callback that receives a selected index through its single method.
 */
package app.ui;

public interface IndexCallback {
    void onIndexSelected(int index);
}
