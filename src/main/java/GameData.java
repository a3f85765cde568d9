import javax.microedition.media.Manager;
import javax.microedition.media.Player;

// 背景音乐: a map group's track, looping; the track that played before is closed
public final class GameData
{
    private static Player player;

    public GameData(int group) throws Exception
    {
        if(player != null)
        {
            player.close();
            player = null;
        }
        player = Manager.createPlayer("".getClass().getResourceAsStream("/" + group + ".mid"), "audio/midi");
        player.setLoopCount(-1);
        player.start();
    }
}
