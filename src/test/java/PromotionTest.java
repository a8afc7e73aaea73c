import org.junit.Test;

/** Job: the main menu's promotion entry opens the promotion screen, and a key returns to the menu. */
public class PromotionTest extends GameHarness {
    @Test
    public void promotionOpensAndCloses() throws Exception {
        toMainMenu();
        select(49);
        waitState(27, 3000);
        press('5');
        waitState(6, 10000);
    }
}
