/*
 * Parses a colon-separated remote command and accepts it only when its checksum matches a CRC32
 * built from the command, the argument and a registered company's data. parse fills in command,
 * argument and checksum first, then calls verifyChecksum, which tries each company in turn. On any
 * failure the command is reset to None, and result and errorMessage describe the error.
 */
package br.com.jalbetro.onmobile.io;

import br.com.jalbetro.onmobile.prefs.Empresa;
import br.com.jalbetro.onmobile.prefs.Empresas;

import java.util.zip.CRC32;

public class CommandAction {
	public enum Command {
		None("NONE"), GPS("GPS"), Sync("SYNC"), Wipe("WIPE"), Enable(
				"ENBL"), Disable("DSBL");

		private String value;

		Command(String value) {
			this.value = value;
		}

		/**
		 * A code that matches no constant maps to None instead of null.
		 */
		public static Command fromCode(String code) {
			for (Command c : Command.values()) {
				if (c.toString().equals(code)) {
					return c;
				}
			}
			return Command.None;
		}

		@Override
		public String toString() {
			return value;
		}
	}

	public enum Result {
		OK("OK"), ERROR("ERROR"), FP_ERROR("FP_ERROR"), PS_ERROR("PS_ERROR");

		private String value;

		Result(String value) {
			this.value = value;
		}

		@Override
		public String toString() {
			return value;
		}
	}

	public Command command;
	public String argument;
	public String checksum;
	public long sequence;
	public Result result;
	public String errorMessage;
	public String payload;

	public CommandAction() {
		this.command = Command.None;
		this.argument = "";
		this.checksum = "";
		this.payload = "";
		this.sequence = 0;
		// parse sets only the error results and never sets OK itself.
		this.result = Result.ERROR;
		this.errorMessage = "";
	}

	public boolean parse(String string) {
		// Exactly four fields are required, as in "X:SYNC:arg:1A2B3C4D", and field 0 is ignored.
		// split drops trailing empty strings, so a line with an empty checksum yields three fields
		// and fails here.
		String[] fields = string.split("\\:");
		if (fields.length != 4) {
			this.command = Command.None;
			this.result = Result.PS_ERROR;
			this.errorMessage = "Parser error!";
			return false;
		}

		Command command = Command.fromCode(fields[1]);
		String argument = fields[2];
		String checksum = fields[3];

		this.command = command;
		this.argument = argument;
		this.checksum = checksum;

		if (!verifyChecksum()) {
			this.command = Command.None;
			this.result = Result.FP_ERROR;
			this.errorMessage = "Fingerprint error!";
			return false;
		}

		return true;
	}

	// Accepts the command if its CRC32 matches the fingerprint of any registered company
	private boolean verifyChecksum() {
		CRC32 crc = new CRC32();
		String fingerprint = "";
		for (Empresa e : Empresas.getAll()) {
			String cnpj = e.getCnpj();
			String nomeEmp = e.getNome();
			// cnpj needs at least eight characters, or substring throws.
			String key1 = cnpj.substring(0, 4);
			String key2 = cnpj.substring(4, 8);
			fingerprint = String.format(
					"ON_CMD:%s:%s:ON_CRC:%s:%s:%s:%s:%s",
					command.toString(), argument, cnpj, nomeEmp, key1, nomeEmp,
					key2);
			crc.reset();
			crc.update(fingerprint.getBytes());
			// %08X zero-pads the CRC to eight uppercase hex digits, and the comparison below
			// ignores case. getBytes above uses the platform default charset.
			fingerprint = String.format("%08X", crc.getValue());
			if (checksum.equalsIgnoreCase(fingerprint)) {
				return true;
			}
		}

		// This is also reached when no companies are registered.
		return false;
	}
}
