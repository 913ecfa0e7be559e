/*
 * Stand-in do QBadgeView da biblioteca badgeview, que não é servida aqui: desenha o número num
 * círculo no canto superior direito da view alvo; 0 esconde o selo. O número também é a
 * descrição de acessibilidade do selo.
 */
package q.rorbin.badgeview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;

public class QBadgeView extends View implements Badge {

    private int numero;
    private float deslocamentoX, deslocamentoY;
    private final Paint fundo = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint texto = new Paint(Paint.ANTI_ALIAS_FLAG);

    public QBadgeView(Context context) {
        super(context);
        fundo.setColor(Color.rgb(0xE5, 0x39, 0x35));
        texto.setColor(Color.WHITE);
        texto.setTextAlign(Paint.Align.CENTER);
        texto.setTextSize(dp(10));
        setVisibility(GONE);
    }

    @Override
    public Badge setBadgeNumber(int badgeNum) {
        numero = badgeNum;
        setVisibility(numero > 0 ? VISIBLE : GONE);
        setContentDescription(numero > 0 ? String.valueOf(numero) : null);
        invalidate();
        return this;
    }

    @Override
    public Badge setGravityOffset(float offsetX, float offsetY, boolean isDpValue) {
        deslocamentoX = isDpValue ? dp(offsetX) : offsetX;
        deslocamentoY = isDpValue ? dp(offsetY) : offsetY;
        invalidate();
        return this;
    }

    /** Põe o selo sobre a view alvo, no lugar de um selo anterior. */
    @Override
    public Badge bindTarget(View targetView) {
        ViewGroup alvo = (ViewGroup) targetView;
        for (int i = alvo.getChildCount() - 1; i >= 0; i--) {
            if (alvo.getChildAt(i) instanceof QBadgeView) alvo.removeViewAt(i);
        }
        alvo.addView(this, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return this;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (numero <= 0) return;
        String rotulo = numero > 99 ? "99+" : String.valueOf(numero);
        float raio = Math.max(dp(8), texto.measureText(rotulo) / 2 + dp(3));
        float cx = getWidth() - deslocamentoX - raio;
        float cy = deslocamentoY + raio;
        canvas.drawCircle(cx, cy, raio, fundo);
        canvas.drawText(rotulo, cx, cy - (texto.descent() + texto.ascent()) / 2, texto);
    }

    private float dp(float valor) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, valor, getResources().getDisplayMetrics());
    }
}
