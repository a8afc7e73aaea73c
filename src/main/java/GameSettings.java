/**
 * Defines the game's size constants, each computed once at interface initialization by passing a
 * base number through Settings.scale, so all of them follow whatever that method maps raw values
 * to.
 */
interface GameSettings {
    int SETTING_225 = begin$SETTING_225();
    int SETTING_5 = Settings.scale(5);
    int SETTING_80 = Settings.scale(80);
    int SETTING_120 = Settings.scale(120);
    int SETTING_500 = Settings.scale(500);
    int SETTING_12_A = Settings.scale(12);
    int SETTING_6 = Settings.scale(6);
    int SETTING_0 = Settings.scale(0);
    int SETTING_3_A = Settings.scale(3);
    /**
     * SETTING_1_A and SETTING_1_B both scale 1, so they always hold the same value, as do
     * SETTING_12_A and SETTING_12_B.
     */
    int SETTING_1_A = Settings.scale(1);
    int SETTING_1_B = Settings.scale(1);
    int SETTING_89 = Settings.scale(89);
    int SETTING_54 = Settings.scale(54);
    int SETTING_19 = Settings.scale(19);
    int SETTING_8 = Settings.scale(8);
    int SETTING_15 = Settings.scale(15);
    int SETTING_60 = Settings.scale(60);
    int SETTING_23 = Settings.scale(23);
    int SETTING_100 = Settings.scale(100);
    int SETTING_36 = Settings.scale(36);
    int SETTING_10 = Settings.scale(10);
    int SETTING_40 = Settings.scale(40);
    int SETTING_12_B = Settings.scale(12);

    /**
     * Supplies SETTING_225 by returning Settings.scale(225).
     */
    static int begin$SETTING_225() {
        int[] is = {40, 60};
        return Settings.scale(225);
    }

}
