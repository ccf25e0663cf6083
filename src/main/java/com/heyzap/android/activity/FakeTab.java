/*
 * Fills a scrolling tab with hard-coded sample grouped-stream rows, so their layout can be seen
 * without server data. onCreate adds a label and then runs seven builder methods three times over.
 * Each builder appends one card to the shared list field: a header row with a scaled top margin, a
 * content row, one or two comment rows and a footer row. The builders need onCreate to have
 * created list first, and the order of the calls is the order on screen. The picture builder also
 * keeps a counter, so successive pictures cycle through five sizes.
 */
package com.heyzap.android.activity;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.heyzap.android.feedlette.groupedstream.CommentRow;
import com.heyzap.android.feedlette.groupedstream.FooterRow;
import com.heyzap.android.feedlette.groupedstream.GameBannerRow;
import com.heyzap.android.feedlette.groupedstream.GameRow;
import com.heyzap.android.feedlette.groupedstream.HeaderRow;
import com.heyzap.android.feedlette.groupedstream.PictureRow;
import com.heyzap.android.feedlette.groupedstream.ProfilePostRow;
import com.heyzap.android.image.Filters;
import com.heyzap.android.image.SmartImage;
import com.heyzap.android.image.WebImage;
import com.heyzap.android.util.Logger;
import com.heyzap.android.util.Utils;
import com.heyzap.android.view.HeyzapTextView;

import java.util.Random;

public class FakeTab extends TabChildActivity {
	/**
	 * The vertical container that every builder appends to; it is null until onCreate assigns it,
	 * so a builder called before that would throw.
	 */
	LinearLayout list;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{				
		super.onCreate(savedInstanceState);
		
				
		 ScrollView scrollView = new ScrollView(this);
		 scrollView.setBackgroundColor(Color.rgb(225, 227, 229));
		 setContentView(scrollView);
		
		 list = new LinearLayout(this);
		 list.setOrientation(LinearLayout.VERTICAL);
		 scrollView.addView(list);
		
		 TextView text = new TextView(this);
		 text.setText("FakeTab");
		 text.setPadding(26, 26, 26, 26);
		 text.setBackgroundColor(0x22cc2244);
		 list.addView(text);
		
		 // Three passes of seven cards each give 21 cards, six of them pictures, since
		 // addFakePicture runs twice per pass.
		 for(int i=0;i<3;i++) {
			 
			 addFakeGroupedAchievements();
			 addFakeAchievement();
			 addFakeProfilePost();
			 addFakePicture();
			 addFakePicture();
			 addFakeScore();
			 addFakeGameAction();
		 }
	}
	
	public void addFakeGameAction() {
		HeaderRow headerRow = new HeaderRow(this);
		headerRow.setUserIconUrl("http://cdn.example/imgcache/img:user-icon-1-type:small");
		headerRow.setTitle("Alex played a game");
		headerRow.setMetadata("3m \u2022 San Francisco");
		LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		// Only the header gets these layout params, full width and a scaled 10-unit top margin,
		// which separates one card from the next; the rows after it are added without margins and
		// stack directly beneath.
		p.setMargins(0, Utils.getScaledSize(10), 0, 0);
		list.addView(headerRow, p);

		// Game card: the game row carries a play text, followed by a short comment and a long one
		// that runs past one line.
		GameRow gameRow = new GameRow(this);
		gameRow.setGameIconUrl("http://icons.example/mobile_game_icon_com.creativemobile.DragRacing");
		gameRow.setGameUsername("pixelfan");
		gameRow.setPlayGameText("Play with pixelfan");
		list.addView(gameRow);
		
		CommentRow commentRow = new CommentRow(this);
		commentRow.setUserIconUrl("http://cdn.example/imgcache/img:user-icon-2-type:small");
		commentRow.setTitle("Mister Mime 5m");
		commentRow.setUserMessage("This is the comment text.");
		list.addView(commentRow);
		
		CommentRow commentRow2 = new CommentRow(this);
		commentRow2.setUserIconUrl("http://cdn.example/imgcache/img:user-icon-2-type:small");
		commentRow2.setTitle("Mister Mime 3m");
		commentRow2.setUserMessage("This is the comment text. It is really long. In fact, it is way too long to fit on one line. Hopefully this doesn't look too bad.");
		list.addView(commentRow2);
		
		FooterRow footerRow = new FooterRow(this);
		list.addView(footerRow);
	}

	public void addFakeAchievement() {
		HeaderRow headerRow = new HeaderRow(this);
		headerRow.setUserIconUrl("http://cdn.example/imgcache/img:user-icon-1-type:small");
		headerRow.setTitle("Alex unlocked an Achievement");
		headerRow.setMetadata("13m \u2022 San Francisco");
		LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		p.setMargins(0, Utils.getScaledSize(10), 0, 0);
		list.addView(headerRow, p);
		
		// Achievement card: a GameBannerRow with a banner, an achievement icon and three HTML text
		// lines, without the like button.
		GameBannerRow achievementRow = new GameBannerRow(this);

		achievementRow.setBannerUrl("http://media.example/mobile_game_banner_com.polarbit.RecklessRacingLite");
		achievementRow.setAchievementIconUrl("http://cdn.example/imgcache/img:achievement-icon-type:unlocked");
		achievementRow.setLine1(HeyzapTextView.makeHtmlText("Bastion"));
		achievementRow.setLine2(HeyzapTextView.makeHtmlText("Episode 1 Complete"));
		achievementRow.setLine3(HeyzapTextView.makeHtmlText("Complete the first stage"));
		list.addView(achievementRow);
		
		CommentRow commentRow = new CommentRow(this);
		commentRow.setUserIconUrl("http://cdn.example/imgcache/img:user-icon-2-type:small");
		commentRow.setTitle("Mister Mime 5m");
		commentRow.setUserMessage("This is the comment text.");
		list.addView(commentRow);
		
		CommentRow commentRow2 = new CommentRow(this);
		commentRow2.setUserIconUrl("http://cdn.example/imgcache/img:user-icon-2-type:small");
		commentRow2.setTitle("Mister Mime 3m");
		commentRow2.setUserMessage("This is the comment text. It is really long. In fact, it is way too long to fit on one line. Hopefully this doesn't look too bad.");
		list.addView(commentRow2);
		
		FooterRow footerRow = new FooterRow(this);
		list.addView(footerRow);
	}

	public void addFakeGroupedAchievements() {

		HeaderRow headerRow = new HeaderRow(this);
		headerRow.setUserIconUrl("http://cdn.example/imgcache/img:user-icon-1-type:small");
		headerRow.setTitle("Alex unlocked an Achievement");
		headerRow.setMetadata("13m \u2022 San Francisco");
		LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		p.setMargins(0, Utils.getScaledSize(10), 0, 0);
		list.addView(headerRow, p);
		
		GameBannerRow achievementRow = new GameBannerRow(this);
		
		// Same card as addFakeAchievement, but with the like button shown; tapping it only shows a
		// toast.
		achievementRow.showLikeButton(true);
		achievementRow.setLikeButtonOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				Toast.makeText(FakeTab.this, "clicked like", Toast.LENGTH_SHORT).show();
			}
		});
		achievementRow.setBannerUrl("http://media.example/mobile_game_banner_com.polarbit.RecklessRacingLite");
		achievementRow.setAchievementIconUrl("http://cdn.example/imgcache/img:achievement-icon-type:unlocked");
		achievementRow.setLine1(HeyzapTextView.makeHtmlText("Bastion"));
		achievementRow.setLine2(HeyzapTextView.makeHtmlText("Episode 1 Complete"));
		achievementRow.setLine3(HeyzapTextView.makeHtmlText("Complete the first stage"));
		list.addView(achievementRow);
		
		CommentRow commentRow = new CommentRow(this);
		commentRow.setUserIconUrl("http://cdn.example/imgcache/img:user-icon-2-type:small");
		commentRow.setTitle("Mister Mime 5m");
		commentRow.setUserMessage("This is the comment text.");
		list.addView(commentRow);
		
		CommentRow commentRow2 = new CommentRow(this);
		commentRow2.setUserIconUrl("http://cdn.example/imgcache/img:user-icon-2-type:small");
		commentRow2.setTitle("Mister Mime 3m");
		commentRow2.setUserMessage("This is the comment text. It is really long. In fact, it is way too long to fit on one line. Hopefully this doesn't look too bad.");
		list.addView(commentRow2);
		
		FooterRow footerRow = new FooterRow(this);
		list.addView(footerRow);
	}

	public void addFakeScore() {

		HeaderRow headerRow = new HeaderRow(this);
		headerRow.setUserIconUrl("http://cdn.example/imgcache/img:user-icon-1-type:small");
		headerRow.setTitle("Alex got a new high score");
		headerRow.setMetadata("13m \u2022 San Francisco");
		LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		p.setMargins(0, Utils.getScaledSize(10), 0, 0);
		list.addView(headerRow, p);

		// Score card: the banner row gets a rank text instead of achievement lines and is followed
		// by one comment.
		GameBannerRow scoreRow = new GameBannerRow(this);

		scoreRow.setBannerUrl("http://media.example/mobile_game_banner_com.halfquest.TapDiamondFree");
		scoreRow.setRankText("#25");
		list.addView(scoreRow);
		
		CommentRow commentRow = new CommentRow(this);
		commentRow.setUserIconUrl("http://cdn.example/imgcache/img:user-icon-2-type:small");
		commentRow.setTitle("Mister Mime 5m");
		commentRow.setUserMessage("This is the comment text.");
		list.addView(commentRow);
		
		FooterRow footerRow = new FooterRow(this);
		list.addView(footerRow);
	}
	/**
	 * Per-instance count of pictures built; only addFakePicture reads and advances it.
	 */
	int counter = 0;
	public void addFakePicture() {
		HeaderRow headerRow = new HeaderRow(this);
		headerRow.setUserIconUrl("http://cdn.example/imgcache/img:user-icon-1-type:small");
		headerRow.setTitle("Alex uploaded a profile picture");
		headerRow.setMetadata("3m \u2022 San Francisco");
		LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		p.setMargins(0, Utils.getScaledSize(10), 0, 0);
		list.addView(headerRow, p);
		
		float g = 0.3f;
		int width = 560;
		int height = 560;
		// The post-increment picks the size case before advancing, so calls cycle through 0 to 4;
		// with two pictures per pass, the six calls in onCreate use cases 0, 1, 2, 3, 4 and 0.
		int i = (counter++) % 5;
		int randomNum;
		
		// Each of the five cases replaces the 560 by 560 starting size, running from wide (2980 by
		// 380) to tall (660 by 2180).
		switch(i) {
		case 0:
			width = 2980;
			height = 380;
			break;
		case 1:
			width = 1180;
			height = 460;
			break;
		case 2:
			width = 1120;
			height = 680;
			break;
		case 3:
			width = 960;
			height = 1180;
			break;
		case 4:
			width = 660;
			height = 2180;
			break;				
		}
		
		
		Random rn = new Random();
		int n = 21;
		// nextInt can be negative, so the remainder lies between -20 and 20, and after subtracting
		// 10 the offset lies between -30 and 10.
		randomNum = rn.nextInt() % n;
		randomNum = randomNum - 10;
		
		
		// The same offset is added to both sides before scaling by 0.3 and truncating; case 0 with
		// offset -10 gives 2970 * 0.3 = 891 wide and 370 * 0.3 = 111 high.
		width = (int) ((width+randomNum)*g);
		height = (int) ((height+randomNum)*g);

		// The image requested is twice the scaled size, so the example above asks for 1782 by 222.
		String url = "http://lorempixel.com/"+(width*2)+"/"+(height*2)+"/people/";
		Logger.log("bbb url",url);
		PictureRow pictureRow= new PictureRow(this);
		pictureRow.setPictureUrl(url, false);
		list.addView(pictureRow);
		
		CommentRow commentRow = new CommentRow(this);
		commentRow.setUserIconUrl("http://cdn.example/imgcache/img:user-icon-2-type:small");
		commentRow.setTitle("Mister Mime 5m");
		commentRow.setUserMessage("This is the comment text.");
		list.addView(commentRow);
		
		FooterRow footerRow = new FooterRow(this);
		list.addView(footerRow);
	}

	public void addFakeProfilePost() {
		
		HeaderRow headerRow = new HeaderRow(this);
		headerRow.setUserIconUrl("http://cdn.example/imgcache/img:user-icon-1-type:small");
		headerRow.setTitle("Alex posted on his wall");
		headerRow.setMetadata("13m \u2022 San Francisco");
		LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		p.setMargins(0, Utils.getScaledSize(10), 0, 0);
		list.addView(headerRow, p);

		
		ProfilePostRow profilePostRow = new ProfilePostRow(this);
		
		profilePostRow.setBannerUrl("http://img.example/profile-banner");
		// The poster's icon is built as a WebImage with the round big filter and handed to the row
		// as a SmartImage, rather than by URL as the other rows do.
		SmartImage i = new WebImage("http://cdn.example/imgcache/img:user-icon-1-type:small");
		i.addFilter(new Filters.GroupedStreamUserIconRoundBigFilter());
		profilePostRow.setUserIconSmartImage(i);
		profilePostRow.setSpeechBubbleText(HeyzapTextView.makeHtmlText("Hello there. What is going on in the world of Heyzap? "
				+ "I only ask because I saw some fairly shady stuff on the popular stream."));
		list.addView(profilePostRow);
		

		CommentRow commentRow = new CommentRow(this);
		commentRow.setUserIconUrl("http://cdn.example/imgcache/img:user-icon-2-type:small");
		commentRow.setTitle("Mister Mime 15m");
		commentRow.setUserMessage("Nice profile post bro.");
		list.addView(commentRow);

		
		FooterRow footerRow = new FooterRow(this);
		list.addView(footerRow);
		
	}
	
	@Override
	public void onBackPressed() {
		// Back closes this activity directly instead of going through the inherited back handling.
		this.finish();
	}

}
