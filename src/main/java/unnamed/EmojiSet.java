package unnamed;

import com.vanniktech.emoji.EmojiProvider;
import com.vanniktech.emoji.emoji.Emoji;
import com.vanniktech.emoji.emoji.EmojiCategory;

import message.ge.ios.R;

/** The app's emoji set: one category of common emoji, each with its own image. */
public class EmojiSet implements EmojiProvider {

    @Override
    public EmojiCategory[] getCategories() {
        return new EmojiCategory[]{new EmojiCategory() {
            @Override
            public Emoji[] getEmojis() {
                return new Emoji[]{
                        new Emoji(0x1F600, R.drawable.emoji_smile, false),
                        new Emoji(0x2764, R.drawable.emoji_heart, false),
                        new Emoji(0x1F44D, R.drawable.emoji_thumbs_up, false)
                };
            }

            @Override
            public int getIcon() {
                return R.drawable.emoji_category;
            }
        }};
    }
}
