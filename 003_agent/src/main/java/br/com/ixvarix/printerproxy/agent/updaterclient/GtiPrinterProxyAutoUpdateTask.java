package br.com.ixvarix.printerproxy.agent.updaterclient;

import br.com.ixvarix.printerproxy.GppConstants;
import br.com.ixvarix.printerproxy.agent.TimerService;
import br.com.ixvarix.printerproxy.agent.jobs.JobUtils;
import br.com.ixvarix.printerproxy.config.InstallationInfo;
import br.com.ixvarix.update.GtiUpdate;
import br.com.ixvarix.update.GtiUpdateTask;
import br.com.ixvarix.update.GtiUpdateVersaoInfo;

import com.obadaro.jinah.common.util.Strings;

import java.io.File;
import java.util.Arrays;
import java.util.TimerTask;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GtiPrinterProxyAutoUpdateTask extends GtiUpdateTask {

	private static final Logger logger = LoggerFactory.getLogger(GtiPrinterProxyAutoUpdateTask.class);

	// Não pode ser static, nem final para poder ser definido por cada instância.
	private boolean agendada = false;

	@Override
	public void run() {
		logger.info("Iniciando " + getClass().getSimpleName());
		logger.debug("Tentará achar instalação para cada um dos usuários do sistema operacional: {}",
				Arrays.toString(JobUtils.listUsersDirs().toArray()));

		JobUtils.listUsersDirs().forEach(userDir -> {

			if (agendada) {
				// Se o primeiro usuário acha um update, não há mais nada a fazer.
				logger.info("O update já foi previamente agendado.");
				return;
			}

			InstallationInfo installationInfo = JobUtils.getInstallationInfoFromUserDir(userDir);
			if (installationInfo != null && Strings.isNotBlank(installationInfo.getTenantId())) {
				logger.info("Procurando update para installationId='{}' e tenantId='{}'",
						installationInfo.getInstallId(),
						installationInfo.getTenantId());
				GtiUpdate.instance().setup(
						"0c5fcf0f-9d80-4e38-ba83-10cb841a3d49",
						GppConstants.APP_VERSION,
						installationInfo.getTenantId(),
						installationInfo.getInstallId());

				// Executa a busca de update para cada instalação (usuário).
				super.run();
			}

		});
	}

	@Override
	protected boolean devoBaixarVersao(GtiUpdateVersaoInfo versao) {
		return true; // baixar a nova versão
	}

	@Override
	protected boolean onVersaoBaixada(GtiUpdateVersaoInfo versao, File file) {
		agendada = true;
		TimerService.instance().agendarExecucaoUnica(new TimerTask() {

			@Override
			public void run() {
				// Executa a instalação da versão baixada
				new UpdateExecutor(versao, file).update();
			}
		}, 5000);

		return true;
	}

}
