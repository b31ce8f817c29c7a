/*
 * Lists the available campaigns and launches a campaign game from the chosen map. A new game gets
 * a config cloned from the main configuration, with shuffled player order, assigned colors and the
 * campaign's current map. The game and the campaign are then stored in the AppConfig singleton,
 * and CampaignActivity picks them up from there when it starts.
 */
package de.bravotix.hexagonfight;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ExpandableListView;

import de.bravotix.hexagonfight.configuration.AppConfig;
import de.bravotix.hexagonfight.configuration.ConfigurationActivity;
import de.bravotix.hexagonfight.game.HexagonFightGame;
import de.bravotix.hexagonfight.game.HexagonFightGameConfig;
import de.bravotix.hexagonfight.game.campaign.Campaign;
import de.bravotix.hexagonfight.game.campaign.ContinentCampaign;
import de.bravotix.hexagonfight.game.campaign.GermanyCampaign;
import de.bravotix.hexagonfight.game.campaign.MegaCityCampaign;

import java.util.ArrayList;
import java.util.List;

public class CampaignOverviewActivity extends Activity{
    
    private ExpandableListView campaignListView;
    private List<Campaign>     campaignList;
    private CampaignListAdapter campaignListAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.campaign_overview);
        initCampaignList();
    }

    private void initCampaignList(){
        // The three campaigns are created fresh on each onCreate, and this fixed order sets their
        // group positions.
        campaignList = new ArrayList<Campaign>();
        campaignList.add( new ContinentCampaign(this) );
        campaignList.add( new MegaCityCampaign(this) );
        campaignList.add( new GermanyCampaign(this) );
        
        campaignListAdapter   = new CampaignListAdapter(this, campaignList);
        campaignListView      = (ExpandableListView) findViewById(R.id.campaign_list_view);
        
        campaignListView.setAdapter( campaignListAdapter );
        campaignListView.setFooterDividersEnabled(false);
    }
    
    public void startNewGame(Campaign c){
        // Player order, colors and map below are applied to the clone returned here.
        HexagonFightGameConfig config = ConfigurationActivity.getMainConfig(this).clone();
        config.randomizePlayersOrder();
        config.setPlayersColor();
        config.setMap( c.getCurrentMap() );
        
        HexagonFightGame game = new HexagonFightGame( config );
        game.createNewMap();
        // Both values must be stored before startActivity, because CampaignActivity reads the
        // campaign in its onCreate.
        AppConfig.getInstance().setGame(game);
        AppConfig.getInstance().setCampaign(c);

        Intent intent = new Intent(this, CampaignActivity.class);
        startActivity(intent);
    }
    
    @Override
    public void onResume(){
        super.onResume();
        if(campaignListAdapter != null){
            // Redraws the rows on return, so maps won in the campaign game now show as unlocked.
            campaignListAdapter.notifyDataSetChanged();
        }
    }
}
