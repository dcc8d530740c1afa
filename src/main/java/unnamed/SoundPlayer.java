package unnamed;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

public final class SoundPlayer implements PlayerListener
{
	private Player sfxPlayer = null;

	private Player loopPlayer = null;

	private Player musicPlayer = null;

	private int currentSound = -1;

	private String extension = null;

	private String mimeType = null;

	public SoundPlayer()
	{
		this.sfxPlayer = null;
	}

	public final void play(int soundId, int numLoops, int format)
	{
		// A sound started with a negative loop count is remembered, so repeating the request while
		// it is current does nothing; stop() forgets it.
		if (soundId == -1 || currentSound == soundId) return;
		// Only the effect player is closed. Ids 4 and 5 keep one player each, created once and
		// reused until stop() closes them.
		if (this.sfxPlayer != null) closePlayer();
		Player player;
		switch (format)
		{
			case 0:
				extension = ".wav";
				mimeType = "audio/x-wav";
				break;
			case 1:
				extension = ".mid";
				mimeType = "audio/midi";
				break;
			case 2:
				extension = ".amr";
				mimeType = "audio/amr";
				break;
			default:
				// An unknown format keeps the previous extension and MIME type.
				System.out.println("ERROR::声音文件格式不匹配！！！");
				break;
		}
		try
		{
			currentSound = numLoops < 0 ? soundId : -1;
			switch (soundId)
			{
				case 4:
					if (musicPlayer == null)
					{
						musicPlayer = Manager.createPlayer(getClass().getResourceAsStream("/" + soundId + extension), mimeType );
					}
					player = musicPlayer;
					break;
				case 5:
					if (loopPlayer == null)
					{
						loopPlayer = Manager.createPlayer(getClass().getResourceAsStream("/" + soundId + extension), mimeType );
					}
					player = loopPlayer;
					break;
				default:
					if (sfxPlayer != null)
					{
						sfxPlayer.close();
						sfxPlayer = null;
					}
					sfxPlayer = Manager.createPlayer(getClass().getResourceAsStream("/" + soundId + extension), mimeType );
					player = sfxPlayer;
					break;
			}
			player.addPlayerListener(this);
			player.prefetch();
			VolumeControl volume = (VolumeControl) player.getControl("VolumeControl");
			if (volume != null)
			{
				volume.setLevel(100);
			}
			// A loop count of -1 repeats until stopped. It is set before start, after prefetch; a
			// reused player that is still playing is stopped first.
			player.stop();
			player.setLoopCount(numLoops);
			player.start();
		} catch (Exception e)
		{
			System.out.println("Sound::playSound(" + soundId + ")  " + e);
			// A failed request is not remembered, so it can be asked for again.
			currentSound = -1;
		}
	}

	public final void stop()
	{
		this.currentSound = -1;
		if (sfxPlayer != null)
		{
			closePlayer();
		}
		if (musicPlayer != null)
		{
			musicPlayer.close();
			musicPlayer = null;
		}
		if (loopPlayer != null)
		{
			loopPlayer.close();
			loopPlayer = null;
		}
	}

	private void closePlayer()
	{
		sfxPlayer.close();
		sfxPlayer = null;
	}

	public final void playerUpdate(Player player, String evt, Object data)
	{
	}
}
