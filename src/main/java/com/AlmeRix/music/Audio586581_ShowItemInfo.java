/*
 * A Runnable that opens dialog 2 for an item with only its title and description. It removes
 * dialog 3 and clears the track state first, and blanks the artist, album, year and shoutcast
 * fields.
 */
package com.AlmeRix.music;

    final class Audio586581_ShowItemInfo
        implements Runnable
    {

        final Audio586581 activity;
        final AudioItem item;

        Audio586581_ShowItemInfo(Audio586581 activity, AudioItem item)
        {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void run()
        {
            activity.removeDialog(3);
            Audio586581.clearTrackState(activity);
            Audio586581.resetTrackInfoView(activity);
            activity.trackInfoTitle = item.title;
            activity.trackInfoArtist = activity.trackInfoAlbum = activity.trackInfoYear = activity.trackInfoShoutcast = "";
            activity.trackInfoDescription = item.description;
            activity.showingTrackInfo = true;
            // Dialog 2 is prepared from the fields set above.
            activity.showDialog(2);
        }
    }
