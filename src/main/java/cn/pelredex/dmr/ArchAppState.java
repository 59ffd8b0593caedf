/*
 * Static volatile fields give every thread the latest value without locks. Each field is written
 * on its own, so a reader may pair one press's key code with another press's source.
 */
package cn.pelredex.dmr;

/**
 * 进程内共享状态：最近一次按键（供主界面显示），硬件 PTT 是否正在发射，主界面是否可见。
 */
public final class ArchAppState {
    public static volatile int lastKeyCode;
    public static volatile int lastKeyAction;
    public static volatile String lastKeySource;
    public static volatile long lastKeyAt;
    /** True while a hardware PTT key or media button holds transmit. */
    public static volatile boolean hwTx;
    /** MainActivity sets this in onResume and clears it in onPause. */
    public static volatile boolean visible;

    private ArchAppState() {}
}
