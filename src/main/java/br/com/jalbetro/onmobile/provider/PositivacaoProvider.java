package br.com.jalbetro.onmobile.provider;

import android.content.Context;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteCursorDriver;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQuery;

import br.com.jalbetro.onmobile.R;

public class PositivacaoProvider {
	
    private Context context;
	private SQLiteDatabase database = AppDatabase.getReadableDatabase();

    public PositivacaoProvider(Context context) {
        this.context = context;
    }

	/**
	 * Cursor whose _id holds POSITIVACAO_PADRAO_COD. Its first row may be the placeholder built in
	 * queryByTipo.
	 */
	public static class PositivacaoPadraoCursor extends SQLiteCursor {
        private static class PositivacaoCursorFactory implements SQLiteDatabase.CursorFactory {
            @Override
            public SQLiteCursor newCursor(
                    SQLiteDatabase db, SQLiteCursorDriver masterQuery,
                    String editTable, SQLiteQuery query) {
                return new PositivacaoPadraoCursor(
                        db, masterQuery, editTable, query);
            }
        }
		
		private PositivacaoPadraoCursor(
                SQLiteDatabase db, SQLiteCursorDriver masterQuery,
                String editTable, SQLiteQuery query) {
                        super(db, masterQuery, editTable, query);
        }
		
        /**
         * Retorna o código do registro do cursor atual
         */
		public String getCod() {
			return getString(getColumnIndexOrThrow("_id"));
		}

		/**
		 * Returns the description of the current row, or "" for the placeholder row (no choice).
		 */
		public String getDescricao() {
			return getCod().length() == 0 ? "" : getString(getColumnIndexOrThrow("POSITIVACAO_PADRAO_DESCRICAO"));
		}

		/**
		 * Like findPositionByCod, but matches the description. Returns -1 if none matches.
		 */
		public int getPosicao(String descricao) {
			int descricaoColumnIndex = getColumnIndexOrThrow("POSITIVACAO_PADRAO_DESCRICAO");
			int currentPosition = getPosition();
			int foundPosition = -1;

			if (descricao != null && moveToFirst()) {
				do {
					if (descricao.equalsIgnoreCase(getString(descricaoColumnIndex))) {
						foundPosition = getPosition();
						break;
					}
				} while (moveToNext());
			}

			moveToPosition(currentPosition);
			return foundPosition;
		}
		
        /**
         * Procura uma posição do cursor através do código passado
         *
         * @param cod Código do item que será utilizado para procurar a posição do cursor
         * @return Retorna -1 se nenhum item for encontrado com o código informado
         */
		public int findPositionByCod(String cod) {
			// Scans from the first row and compares codes ignoring case; the first match wins.
			int codColumnIndex = getColumnIndexOrThrow("_id");
			int currentPosition = getPosition();
			int foundPosition = -1;
			
			// An empty cursor skips the loop and returns -1.
			if (moveToFirst()) {
				do {
					if (getString(codColumnIndex).equalsIgnoreCase(cod)) {
						foundPosition = getPosition();
						break;
					}
				} while (moveToNext());
			}
			
			// Puts the cursor back where the caller had it, whether or not a match was found.
			moveToPosition(currentPosition);
			return foundPosition;
		}
	}

    /**
     * Obtém os padrões de positivação do tipo informado, precedidos pela observação inicial (para a não seleção)
     *
     * @param positivacaoTipo Tipo de positivação usado como filtro
     * @return Retorna o cursor com a observação inicial seguida da lista de observações do tipo.
     */
	public PositivacaoPadraoCursor queryByTipo(Positivacao.PositivacaoTipo positivacaoTipo) {
        // The type is stored as text: Positivado is "1" and Negativado is "0".
        String tipo = null;
        switch(positivacaoTipo) {
            case Positivado:
                tipo = "1";
                break;
            case Negativado:
                tipo = "0";
        }
        // The leading row carries the "choose an observation" text so a list can start with no
        // selection. UNION also drops rows that duplicate it exactly. The same tipo is bound to
        // the ? for the table rows.
        String sql = String.format(
                "SELECT '' AS _id, '%s' AS POSITIVACAO_PADRAO_DESCRICAO, '%s' AS POSITIVACAO_PADRAO_TIPO UNION ",
                context.getString(R.string.escolha_observacao),
                tipo)
                + "SELECT POSITIVACAO_PADRAO_COD AS _id, POSITIVACAO_PADRAO_DESCRICAO, POSITIVACAO_PADRAO_TIPO FROM POSITIVACAO_PADRAO WHERE (POSITIVACAO_PADRAO_TIPO = ?) ORDER BY POSITIVACAO_PADRAO_COD";
		PositivacaoPadraoCursor positivacao = null;
		
		positivacao = (PositivacaoPadraoCursor) database.rawQueryWithFactory(
				new PositivacaoPadraoCursor.PositivacaoCursorFactory(),
				sql, new String[] { tipo }, null);
		// Returned on its first row; the caller closes it.
		positivacao.moveToFirst();

		return positivacao;
	}
	
}
