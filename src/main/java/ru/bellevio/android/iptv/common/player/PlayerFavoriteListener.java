package ru.bellevio.android.iptv.common.player;

/**
 * The star in the menu adds the channel to the favourites or takes it out.
 */
class PlayerFavoriteListener implements MediaControllerView.FavoriteListener {

    /**
     * The fragment whose channel the star adds or removes.
     */
    final MediaControllerFragment player;

    PlayerFavoriteListener(MediaControllerFragment player) {
        this.player = player;
    }
}
