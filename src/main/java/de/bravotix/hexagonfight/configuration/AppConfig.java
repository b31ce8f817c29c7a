/*
 * Holds process-wide application state in one instance, created eagerly and reached through
 * getInstance: the current game, the current campaign and a flag for whether the Google service is
 * available. The fields are plain mutable values with no synchronisation, and callers set and read
 * them.
 */
package de.bravotix.hexagonfight.configuration;

import de.bravotix.hexagonfight.game.HexagonFightGame;
import de.bravotix.hexagonfight.game.campaign.Campaign;

public class AppConfig {

  private static final AppConfig appConfig = new AppConfig();

  private Campaign campaign;
  private HexagonFightGame game;
  /**
   * Stays false until a caller sets it.
   */
  private boolean googleServiceAvail = false;

  private AppConfig() {
    // force singleton
  }
  
  public static AppConfig getInstance() {
    return appConfig;
  }

  public HexagonFightGame getGame() {
    return game;
  }

  public void setGame(HexagonFightGame game) {
    this.game = game;
  }

  public Campaign getCampaign() {
    return campaign;
  }

  public void setCampaign(Campaign campaign) {
    this.campaign = campaign;
  }

  public boolean isGoogleServiceAvail() {
    return googleServiceAvail;
  }

  public void setGoogleServiceAvail(boolean googleServiceAvail) {
    this.googleServiceAvail = googleServiceAvail;
  }
}
