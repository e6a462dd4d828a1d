import com.session.common.FieldAlias;
import com.session.common.utils.CryptoUtil;
import com.session.common.utils.HttpUtil;

/**
 * 示例：用 TOKEN 加密 TEXT，以表单 POST 到 URL，打印回复及解密回的文字
 * 参数：URL TOKEN TEXT
 */
public class Example {
	/**
	 * 要发送的表单
	 */
	static class Form {
		@FieldAlias("content")
		String cipherText;
	}

	public static void main(String[] args) {
		CryptoUtil.setToken(args[1]);
		Form form = new Form();
		form.cipherText = CryptoUtil.encrypt(args[2]);
		System.out.println(HttpUtil.post(args[0], form));
		System.out.println(CryptoUtil.decrypt(form.cipherText));
	}
}
