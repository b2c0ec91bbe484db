import javax.microedition.midlet.MIDlet;

// the MIDlet the host starts: one GameView, paused and resumed with the application
public final class cMIDlet extends MIDlet
{

    public static cMIDlet instance;
    public static GameView view;

    protected final void startApp()
    {
        if(view == null)
        {
            instance = this;
            view = new GameView();
        } else
        {
            view.showNotify();
            view.refreshDisplay();
        }
    }

    protected final void pauseApp()
    {
        view.hideNotify();
    }

    public final void destroyApp(boolean flag)
    {
        view.shutdownDisplay();
        notifyDestroyed();
    }
}
