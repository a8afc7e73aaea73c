/**
 * Advances cinematic tracks in two groups that share static state: the tracks in the range
 * starting at rangeStart with rangeCount entries, and the active tracks outside that range.
 * checkRangeReady reports whether every track in the range returned true, while
 * stopBackgroundCinematics restarts or stops finished background tracks.
 */
public final class GameCore extends Settings implements GameSettings, LayoutConstants {
  private static boolean stateFlag;
  private static int[] codePair = {33, 45};
  private static int[] indexTable = {0, 1, 2, 3, 4, 5};
  /** シネマティックの総数 */
  private static int cinematicCount2;
  /** シネマティックごとの有効フラグ */
  private static boolean[] activeFlags;
  /** トラックのフラグデータ */
  private static byte[] trackFlags;
  /** パス範囲の開始インデックス */
  private static int rangeStart;
  /** パス範囲の要素数 */
  private static int rangeCount;
  private static boolean isWaitingInput;

  /**
   * 範囲内の各トラックを進めます。<br>
   * isWaitingInputが立たなかった場合はActor.refresh()を呼びます。
   * @return 範囲内の全トラックでadvanceTrackがtrueを返した場合はtrue
   */
  private static boolean checkRangeReady() {
    boolean z1 = true;
    // Cleared before the loop so that only a flag raised during this pass skips the refresh.
    GameCore.isWaitingInput = false;
    for (int i1 = 0; i1 < GameCore.rangeCount; i1++) {
      // Uses &= rather than && so every track still advances after one returns false.
      z1 &= GameCore.advanceTrack(GameCore.rangeStart + i1);
    }
    if (!GameCore.isWaitingInput) {
      Actor.refresh();
    }
    return z1;
  }

  /**
   * 範囲外の有効な背景シネマティックを進めます。<br>
   * 完了したもののうち、フラグ2が立っているものは再開し、そうでなければ停止します。
   */
  private static void stopBackgroundCinematics() {
    for (int i1 = 0; i1 < GameCore.cinematicCount2; i1++) {
      if (!GameCore.activeFlags[i1]) {
        continue;
      }
      // Range tracks are skipped here because checkRangeReady advances them, so no track is
      // advanced by both methods.
      if (i1 >= GameCore.rangeStart && i1 < GameCore.rangeStart + GameCore.rangeCount) {
        continue;
      }
      if (!GameCore.advanceTrack(i1)) {
        continue;
      }
      // Tests bit 2 only: a flag byte of 3 restarts the track, while 1 stops it.
      if ((GameCore.trackFlags[i1] & 2) != 0) {
        GameCore.startTrack(i1, true);
      } else {
        GameCore.stopTrack(i1);
        new StringBuffer().append("Background Cinematic ").append(i1).append(" Stopped");
      }
    }
  }
}
