package de.bravotix.hexagonfight;

import android.os.Bundle;
import android.widget.Button;

import de.bravotix.hexagonfight.configuration.AppConfig;
import de.bravotix.hexagonfight.game.campaign.Campaign;

public class CampaignActivity extends GameActivity {
    
    private Campaign campaign;
    
    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

        campaign = AppConfig.getInstance().getCampaign();
        
    }
    
    /**
     * In a campaign, the next map is only offered if there is one and the humans won,
     * or the next map was already won before (when a human player lost the map,
     * the campaign stays at the same map).
     */
    @Override
    protected void showGameEndDialog(){
        // The base dialog must be built first, because the buttons changed below live in
        // currentWindow's content view.
        super.showGameEndDialog();

        // This runs before the button check below, which reads getWonMapsCount.
        if(game.areHumansAlive())
            campaign.setMapAsWon();

        Button btn = (Button) currentWindow.getContentView().findViewById(R.id.gameEndMainMenu);
        btn.setText(getString(R.string.gameend_overview));
        
        // Only a map before the last one has a next map. With size 5, map 4 never enables the
        // button.
        boolean enabled = campaign.getCurrentMapNumber() < (campaign.getSize()-1);
        //we don't likes endless enabled buttons, because there is no next map for ANY
        //human-lost map
        enabled &= game.areHumansAlive() ? true : (campaign.getCurrentMapNumber() < campaign.getWonMapsCount());
        btn = (Button) currentWindow.getContentView().findViewById(R.id.gameEndNewMap);
        btn.setText(getString(R.string.gameend_nextmap));
        btn.setEnabled(enabled);
    }
    
    /**
     * Same works here - if the map should be reset, the same is reset. Otherwise show the next map
     * if there is a next map. 
     */
    @Override
    protected void startNewMap(boolean sameMap){
        if(sameMap)
            super.startNewMap(true);
        else{
            setNextCampaignMap();
            super.startNewMap(false);
        }
    }
    
    /**
     * If increaseCurrentMapNumber refuses, the config keeps the current map, so a new map is still
     * started with it.
     */
    private void setNextCampaignMap(){
        if(campaign.increaseCurrentMapNumber())
            game.getConfig().setMap(campaign.getCurrentMap());
    }

}
