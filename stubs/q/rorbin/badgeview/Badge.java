/*
 * Stand-in da interface Badge da biblioteca badgeview, que não é servida aqui (ver QBadgeView).
 */
package q.rorbin.badgeview;

import android.view.View;

public interface Badge {
    Badge setBadgeNumber(int badgeNum);

    Badge setGravityOffset(float offsetX, float offsetY, boolean isDpValue);

    Badge bindTarget(View targetView);
}
